/*
 * Tests database backup and restore against the real test database and the configured mysqldump
 * tool. doBackup returns a pending record and the dump finishes in the background, so tests poll
 * the status column with await before checking results. restore is awaited by waiting until no
 * thread named db-restore is left. Private settings of the service and scheduler are swapped
 * through reflection and put back in finally blocks, so later tests see the normal configuration.
 */
package com.talvivo.blog.admin;

import com.talvivo.blog.IntegrationTest;
import com.talvivo.blog.admin.entity.DatabaseBackup;
import com.talvivo.blog.admin.scheduler.DatabaseBackupScheduler;
import com.talvivo.blog.admin.service.DatabaseBackupService;
import com.talvivo.blog.common.exception.BizException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

class DatabaseBackupTest extends IntegrationTest {

    @Autowired
    private DatabaseBackupService backupService;

    @Autowired
    private DatabaseBackupScheduler scheduler;

    /**
     * Polls the condition every 100 ms for up to 300 tries, about 30 seconds, and fails the test
     * if it never becomes true; BackupSchedulerTest uses it too.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(100);
        }
        fail("timed out");
    }

    private String status(Long id) {
        return jdbc.queryForObject("SELECT status FROM database_backup WHERE id = ?", String.class, id);
    }

    private int markers(String name) {
        return jdbc.queryForObject("SELECT COUNT(*) FROM sys_plugin WHERE name = ?", Integer.class, name);
    }

    @Test
    void backupIsDumpedThenRestoredAndDeleted() throws Exception {
        String marker = "backup" + System.nanoTime();
        // A uniquely named sys_plugin row serves as a marker: it must appear in the dump text and
        // come back after restore.
        jdbc.update("INSERT INTO sys_plugin (name) VALUES (?)", marker);

        Long id = backupService.doBackup().getId();
        await(() -> !"pending".equals(status(id)));
        DatabaseBackup backup = backupService.getBackupById(id);
        assertEquals("success", backup.getStatus(), backup.getErrorMessage());
        Path file = Path.of(backup.getFilePath());
        // The recorded size must equal the file's size on disk, and the name must be backup_
        // followed by eight digits, an underscore, six digits and .sql.
        assertEquals(Files.size(file), backup.getFileSize());
        assertTrue(backup.getFileName().matches("backup_\\d{8}_\\d{6}\\.sql"));
        assertTrue(Files.readString(file).contains(marker));
        assertEquals(id, backupService.listBackups().get(0).getId());

        // 恢复：备份后删掉的行重新出现
        jdbc.update("DELETE FROM sys_plugin WHERE name = ?", marker);
        backupService.restore(id);
        // restore returns before the work is done, so the test waits until no live thread is named
        // db-restore.
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("db-restore")));
        assertEquals(1, markers(marker));
        assertEquals("success", status(id));
        jdbc.update("DELETE FROM sys_plugin WHERE name = ?", marker);

        backupService.deleteBackup(id);
        assertFalse(Files.exists(file));
        assertNull(backupService.getBackupById(id));
    }

    @Test
    void failedDumpIsRecordedAndOnlyExistingSuccessfulBackupsRestore() throws Exception {
        Object password = ReflectionTestUtils.getField(backupService, "datasourcePassword");
        // A wrong database password makes the dump fail; the real value is put back in finally
        // even if the await times out.
        ReflectionTestUtils.setField(backupService, "datasourcePassword", "wrong-password");
        Long id;
        try {
            id = backupService.doBackup().getId();
            await(() -> !"pending".equals(status(id)));
        } finally {
            ReflectionTestUtils.setField(backupService, "datasourcePassword", password);
        }
        DatabaseBackup failed = backupService.getBackupById(id);
        assertEquals("failed", failed.getStatus());
        assertTrue(failed.getErrorMessage().startsWith("mysqldump 执行失败，退出码: 2"), failed.getErrorMessage());
        // Restoring a failed backup is refused before the file is looked at.
        assertEquals("只能恢复成功的备份文件", assertThrows(BizException.class, () -> backupService.restore(id)).getMessage());

        // Forcing the status to success and deleting the file brings the next check to a missing
        // file.
        jdbc.update("UPDATE database_backup SET status = 'success' WHERE id = ?", id);
        Files.deleteIfExists(Path.of(failed.getFilePath()));
        assertTrue(assertThrows(BizException.class, () -> backupService.restore(id)).getMessage().startsWith("备份文件不存在"));
        backupService.deleteBackup(id);
        // After deleteBackup the record is gone, so both restore and a second delete report it
        // missing.
        assertEquals("备份记录不存在", assertThrows(BizException.class, () -> backupService.restore(id)).getMessage());
        assertEquals("备份记录不存在", assertThrows(BizException.class, () -> backupService.deleteBackup(id)).getMessage());
    }

    @Test
    void passwordIsNotOnTheMysqldumpCommandLine(@TempDir Path bin) throws Exception {
        // 配置的工具目录里放一个把参数写进备份文件的 mysqldump
        Files.writeString(bin.resolve("mysqldump"), "#!/bin/sh\necho \"$@\"\n").toFile().setExecutable(true);
        Object binPath = ReflectionTestUtils.getField(backupService, "mysqlBinPath");
        // Pointing mysqlBinPath at the temp directory makes the service run the stub script, and
        // the arguments it echoes become the backup file's content.
        ReflectionTestUtils.setField(backupService, "mysqlBinPath", bin.toString());
        Long id;
        try {
            id = backupService.doBackup().getId();
            await(() -> !"pending".equals(status(id)));
        } finally {
            ReflectionTestUtils.setField(backupService, "mysqlBinPath", binPath);
        }
        String args = Files.readString(Path.of(backupService.getBackupById(id).getFilePath()));
        backupService.deleteBackup(id);
        assertTrue(args.contains("--single-transaction"), args);
        // The captured arguments must include --single-transaction but not the configured
        // password.
        assertFalse(args.contains((String) ReflectionTestUtils.getField(backupService, "datasourcePassword")), args);
    }

    @Test
    void schedulerDoesNothingUnlessBothSwitchesAreOn() {
        Integer before = jdbc.queryForObject("SELECT COUNT(*) FROM database_backup", Integer.class);
        // The first call uses the default settings and the second has enabled forced on; neither
        // submits a backup, so the state stays idle and the row count is unchanged.
        scheduler.scheduledBackup();
        ReflectionTestUtils.setField(scheduler, "enabled", true);
        try {
            scheduler.scheduledBackup();
        } finally {
            ReflectionTestUtils.setField(scheduler, "enabled", false);
        }
        assertEquals("idle", scheduler.getStatus().state());
        assertEquals(before, jdbc.queryForObject("SELECT COUNT(*) FROM database_backup", Integer.class));
    }
}
