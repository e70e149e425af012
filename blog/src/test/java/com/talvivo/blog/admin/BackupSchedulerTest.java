/*
 * Runs the backup scheduler in its own context with both switches on and a cron that fires every
 * two seconds. It verifies that a backup was submitted and that every backup row created since the
 * test started finishes as success, then deletes each one. DirtiesContext closes this context
 * after the class, so the running cron does not carry into later test classes.
 */
package com.talvivo.blog.admin;

import com.talvivo.blog.IntegrationTest;
import com.talvivo.blog.admin.scheduler.DatabaseBackupScheduler;
import com.talvivo.blog.admin.service.DatabaseBackupService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.util.ReflectionTestUtils;

import java.time.LocalDateTime;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * 定时备份：开关打开、cron 每 2 秒，需单独的上下文（结束后关闭）
 */
@TestPropertySource(properties = {"blog.scheduler.backup.enabled=true", "blog.scheduler.backup.node-enabled=true",
        "blog.scheduler.backup.cron=*/2 * * * * ?"})
@DirtiesContext(classMode = DirtiesContext.ClassMode.AFTER_CLASS)
class BackupSchedulerTest extends IntegrationTest {

    @Autowired
    private DatabaseBackupScheduler scheduler;

    @Autowired
    private DatabaseBackupService backupService;

    @Test
    void cronFiresBackupAndReportsItsState() throws Exception {
        LocalDateTime start = LocalDateTime.now().minusMinutes(1);
        DatabaseBackupTest.await(() -> "submitted".equals(scheduler.getStatus().state()));
        // enabled is set to false right after the first submission, so the cron stops creating
        // backups while the rows are being checked.
        ReflectionTestUtils.setField(scheduler, "enabled", false);
        assertEquals("已提交", scheduler.getStatus().getStateText());

        List<Long> ids = jdbc.queryForList("SELECT id FROM database_backup WHERE deleted = 0 AND create_time >= ?",
                Long.class, start);
        assertFalse(ids.isEmpty());
        for (Long id : ids) {
            // Each row is polled until it leaves pending, because the dump runs in the background
            // after submission.
            DatabaseBackupTest.await(() -> !"pending".equals(backupService.getBackupById(id).getStatus()));
            assertEquals("success", backupService.getBackupById(id).getStatus());
            backupService.deleteBackup(id);
        }
    }
}
