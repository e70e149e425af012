/*
 * Backs up and restores the MySQL database named in the JDBC URL by running mysqldump and mysql as
 * child processes, and keeps a DatabaseBackup row for each dump file. doBackup inserts a pending
 * row, then a one-thread executor dumps to a timestamped file and marks the row success or failed.
 * restore feeds a successful backup's file to mysql in the same way. Host, port and database name
 * are parsed from the URL on each call, and the client path comes from mysql.bin.path or a fixed
 * list of directories, with the password passed through each child's environment.
 */
package com.talvivo.blog.admin.service;

import com.mybatisflex.core.query.QueryWrapper;
import com.talvivo.blog.admin.entity.DatabaseBackup;
import com.talvivo.blog.admin.mapper.DatabaseBackupMapper;
import com.talvivo.blog.common.entity.BaseEntity;
import com.talvivo.blog.common.exception.BizException;

import jakarta.annotation.PostConstruct;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 数据库备份与恢复 Service。
 */
@Service
public class DatabaseBackupService {

    private static final Logger log = LoggerFactory.getLogger(DatabaseBackupService.class);
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");
    private static final Pattern JDBC_URL_PATTERN = Pattern.compile(
            "^jdbc:mysql://([^:/?]+)(?::(\\d+))?(?:/([\\w-]+))(?:\\?.*)?$");

    @Autowired
    private DatabaseBackupMapper databaseBackupMapper;

    @Value("${spring.datasource.url}")
    private String datasourceUrl;

    @Value("${spring.datasource.username}")
    private String datasourceUsername;

    @Value("${spring.datasource.password}")
    private String datasourcePassword;

    /**
     * Empty by default, in which case resolveCommand skips the configured directory and goes
     * straight to auto-detection.
     */
    @Value("${mysql.bin.path:}")
    private String mysqlBinPath;

    /**
     * Directory for dump files; it is created at startup and again before each backup if it is
     * missing.
     */
    @Value("${blog.backup-path:/data/backups}")
    private String backupPath;

    /**
     * The value strings are what the row's status column holds, and restore compares against the
     * success value.
     */
    public enum BackupStatus {
        PENDING("pending"),
        SUCCESS("success"),
        FAILED("failed");

        private final String value;

        BackupStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * A failure to create the directory is only logged; doBackup tries again and raises
     * BizException at that point. The resolved client paths and parsed URL parts are logged so
     * configuration problems show at startup.
     */
    @PostConstruct
    public void init() {
        try {
            Files.createDirectories(Path.of(backupPath));
            log.info("备份目录就绪: {}", backupPath);
        } catch (IOException e) {
            log.error("备份目录创建失败: {}", e.getMessage());
        }

        String mysqldumpPath = resolveCommand("mysqldump");
        log.info("mysqldump 路径: {}", mysqldumpPath != null ? mysqldumpPath : "未找到（将依赖系统 PATH）");
        String mysqlPath = resolveCommand("mysql");
        log.info("mysql 路径:   {}", mysqlPath != null ? mysqlPath : "未找到（将依赖系统 PATH）");
        log.info("JDBC URL 解析结果: host={}, port={}, db={}", parseHost(), parsePort(), extractDatabaseName());
    }

    /**
     * Newest first, ordered by creation time descending.
     */
    public List<DatabaseBackup> listBackups() {
        return databaseBackupMapper.selectListByQuery(
                QueryWrapper.create().orderBy(BaseEntity::getCreateTime, false));
    }

    public DatabaseBackup getBackupById(Long id) {
        return databaseBackupMapper.selectOneById(id);
    }

    /**
     * Returns right after inserting the pending row. The returned object is the same instance the
     * background task later updates, so its status can change after this method returns.
     */
    public DatabaseBackup doBackup() {
        String dbName = extractDatabaseName();
        if (dbName == null || dbName.isEmpty()) {
            throw new BizException("无法从数据库连接地址中提取数据库名，请检查 application.yml 中的 spring.datasource.url");
        }

        Path backupDir = Path.of(backupPath);
        if (!Files.exists(backupDir)) {
            try {
                Files.createDirectories(backupDir);
            } catch (IOException e) {
                throw new BizException("备份目录不存在且无法创建: " + backupPath + "，错误: " + e.getMessage());
            }
        }

        LocalDateTime now = LocalDateTime.now();
        String timestamp = now.format(DATE_FORMATTER);
        // The name carries the start time down to the second in the yyyyMMdd_HHmmss form, followed
        // by .sql.
        String fileName = "backup_" + timestamp + ".sql";
        String fullPath = backupPath + File.separator + fileName;

        DatabaseBackup backup = new DatabaseBackup();
        backup.setFileName(fileName);
        backup.setFilePath(fullPath);
        backup.setStatus(BackupStatus.PENDING.getValue());
        backup.setCreateTime(now);
        backup.setUpdateTime(now);
        // The row is inserted as pending before the dump starts, so it already exists and can be
        // listed while mysqldump runs.
        databaseBackupMapper.insert(backup);

        // 异步执行 mysqldump
        ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "db-backup");
            t.setDaemon(true);
            return t;
        });
        executor.execute(() -> {
            try {
                executeMysqldump(dbName, fullPath);
                backup.setStatus(BackupStatus.SUCCESS.getValue());
                backup.setUpdateTime(LocalDateTime.now());
                // The file size is read only after mysqldump has exited with code 0.
                backup.setFileSize(Files.size(Path.of(fullPath)));
                databaseBackupMapper.update(backup, true);
                log.info("备份成功: {}，大小: {} bytes", fileName, backup.getFileSize());
            } catch (Exception e) {
                backup.setStatus(BackupStatus.FAILED.getValue());
                // The error text can carry mysqldump's whole stderr, so it is cut to 2000
                // characters. A 2500-character message is stored as its first 2000 characters plus
                // an ellipsis.
                String msg = truncate(e.getMessage(), 2000);
                backup.setErrorMessage(msg);
                backup.setUpdateTime(LocalDateTime.now());
                databaseBackupMapper.update(backup);
                log.error("备份失败: {}", msg, e);
            }
        });
        // shutdown lets the queued task run to completion and then ends the thread, without
        // blocking this method.
        executor.shutdown();

        return backup;
    }

    /**
     * Only rows with status success whose file still exists can be restored, and these checks
     * raise BizException before any process starts. The restore itself runs in the background, so
     * the method returns before mysql finishes.
     */
    public void restore(Long backupId) {
        DatabaseBackup backup = databaseBackupMapper.selectOneById(backupId);
        if (backup == null) {
            throw new BizException("备份记录不存在");
        }
        if (!BackupStatus.SUCCESS.getValue().equals(backup.getStatus())) {
            throw new BizException("只能恢复成功的备份文件");
        }
        String filePath = backup.getFilePath();
        if (!Files.exists(Path.of(filePath))) {
            throw new BizException("备份文件不存在：" + filePath);
        }

        String dbName = extractDatabaseName();
        if (dbName == null || dbName.isEmpty()) {
            throw new BizException("无法从数据库连接地址中提取数据库名");
        }

        // 异步执行 mysql 管道恢复，立即返回
        ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "db-restore");
            t.setDaemon(true);
            return t;
        });
        executor.execute(() -> {
            try {
                executeMysqlSource(dbName, filePath);
                backup.setStatus(BackupStatus.SUCCESS.getValue());
                backup.setUpdateTime(LocalDateTime.now());
                databaseBackupMapper.update(backup, true);
                log.info("数据库恢复完成: {}", backup.getFileName());
            } catch (Exception e) {
                // On failure the row is marked failed. After that, restore refuses it, because
                // only rows with status success pass the status check.
                backup.setStatus(BackupStatus.FAILED.getValue());
                backup.setErrorMessage("恢复失败：" + e.getMessage());
                backup.setUpdateTime(LocalDateTime.now());
                databaseBackupMapper.update(backup);
                log.error("数据库恢复失败: {}", e.getMessage(), e);
            }
        });
        executor.shutdown();
    }

    /**
     * deleteIfExists treats a missing file as already gone, and an I/O error is only logged, so
     * the row is deleted either way.
     */
    public void deleteBackup(Long backupId) {
        DatabaseBackup backup = databaseBackupMapper.selectOneById(backupId);
        if (backup == null) {
            throw new BizException("备份记录不存在");
        }

        try {
            Files.deleteIfExists(Path.of(backup.getFilePath()));
        } catch (IOException e) {
            log.warn("删除备份文件失败（不影响记录删除）: {}", e.getMessage());
        }

        databaseBackupMapper.deleteById(backupId);
    }

    // ── 私有辅助方法 ─────────────────────────────────────────────────

    /**
     * 获取命令完整路径：优先使用配置的 mysql.bin.path，否则自动检测常见安装路径，
     * 均未找到时返回 null（由系统 PATH 决定）。
     */
    private String resolveCommand(String commandName) {
        // The configured directory is tried first, with ".exe" only on Windows; auto-detection looks
        // for ".exe" files. When neither finds the file, null is returned and the bare command name
        // is resolved through PATH.
        if (mysqlBinPath != null && !mysqlBinPath.isBlank()) {
            String candidate = mysqlBinPath + File.separator + commandName + (File.separatorChar == '\\' ? ".exe" : "");
            if (new File(candidate).exists()) {
                return candidate;
            }
        }
        return autoDetectMysqlBin(commandName);
    }

    /**
     * 自动检测常见 MySQL 安装路径。
     */
    private String autoDetectMysqlBin(String commandName) {
        // Directories are tried in this order, and the first one holding the command with ".exe"
        // appended wins; if none has it, the method returns null.
        String[] candidates = {
            "C:\\Program Files\\MySQL\\MySQL Server 8.0\\bin",
            "C:\\Program Files\\MySQL\\MySQL Server 8.4\\bin",
            "C:\\Program Files\\MySQL\\MySQL Server 5.7\\bin",
            "C:\\Program Files (x86)\\MySQL\\MySQL Server 8.0\\bin",
            "D:\\Program Files\\MySQL\\MySQL Server 8.0\\bin",
            "D:\\mysql\\bin",
            "C:\\mysql\\bin"
        };
        for (String dir : candidates) {
            String exe = dir + File.separator + commandName + ".exe";
            if (new File(exe).exists()) {
                log.info("自动检测到 {} 路径: {}", commandName, exe);
                return exe;
            }
        }
        return null;
    }

    /**
     * 从 JDBC URL 中提取数据库名。
     */
    private String extractDatabaseName() {
        Matcher m = JDBC_URL_PATTERN.matcher(datasourceUrl);
        if (m.matches() && m.group(3) != null) {
            return m.group(3);
        }
        try {
            int protoEnd = datasourceUrl.indexOf("://") + 3;
            int slash = datasourceUrl.indexOf('/', protoEnd);
            if (slash == -1) return null;
            int qmark = datasourceUrl.indexOf('?', slash);
            int end = qmark == -1 ? datasourceUrl.length() : qmark;
            return datasourceUrl.substring(slash + 1, end);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 从 JDBC URL 中提取主机地址。
     * jdbc:mysql://127.0.0.1:3306/blog → "127.0.0.1"
     * jdbc:mysql://localhost/blog        → "localhost"
     */
    private String parseHost() {
        Matcher m = JDBC_URL_PATTERN.matcher(datasourceUrl);
        if (m.matches() && m.group(1) != null) {
            String h = m.group(1);
            return (h == null || h.isEmpty()) ? "127.0.0.1" : h;
        }
        try {
            int protoEnd = datasourceUrl.indexOf("://") + 3;
            int colon = datasourceUrl.indexOf(':', protoEnd);
            int slash = datasourceUrl.indexOf('/', protoEnd);
            int end = (slash == -1) ? colon : (colon == -1) ? slash : Math.min(colon, slash);
            String h = datasourceUrl.substring(protoEnd, end);
            return h.isEmpty() ? "127.0.0.1" : h;
        } catch (Exception e) {
            return "127.0.0.1";
        }
    }

    /**
     * 从 JDBC URL 中提取端口号，未指定时返回 3306。
     */
    private int parsePort() {
        Matcher m = JDBC_URL_PATTERN.matcher(datasourceUrl);
        // A regex match without a port falls through to the fallback. There no port is found
        // before the slash, parsing throws and 3306 is returned.
        if (m.matches() && m.group(2) != null) {
            return Integer.parseInt(m.group(2));
        }
        try {
            int protoEnd = datasourceUrl.indexOf("://") + 3;
            int colon = datasourceUrl.indexOf(':', protoEnd);
            int slash = datasourceUrl.indexOf('/', protoEnd);
            int end = (slash == -1) ? datasourceUrl.length() : slash;
            return Integer.parseInt(datasourceUrl.substring(colon + 1, end));
        } catch (Exception e) {
            return 3306;
        }
    }

    /**
     * 执行 mysqldump，将结果写入文件。
     */
    private void executeMysqldump(String dbName, String fullPath) throws IOException, InterruptedException {
        String host = parseHost();
        int port = parsePort();
        // A null path falls back to the bare name "mysqldump", which is then resolved through
        // PATH.
        String mysqldumpExe = resolveCommand("mysqldump");

        List<String> cmd = new ArrayList<>();
        cmd.add(mysqldumpExe != null ? mysqldumpExe : "mysqldump");
        // The password goes to the client through MYSQL_PWD in its environment, not on the command
        // line where other local users can see it. --single-transaction dumps from one consistent
        // snapshot; --routines, --triggers and --events include stored programs.
        cmd.addAll(Arrays.asList(
                "-h", host,
                "-P", String.valueOf(port),
                "-u", datasourceUsername,
                "--single-transaction",
                "--routines",
                "--triggers",
                "--events",
                "--default-character-set=utf8mb4",
                dbName
        ));

        log.info("执行备份命令: {} → {}", String.join(" ", maskPassword(cmd)), fullPath);

        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.environment().put("MYSQL_PWD", datasourcePassword);
        // Stdout goes straight to the dump file, so only stderr needs a draining thread.
        pb.redirectOutput(new File(fullPath));

        Process process = pb.start();

        // 后台线程持续读取 stderr，防止管道缓冲区阻塞导致 mysqldump 卡死
        StringBuilder stderrBuilder = new StringBuilder();
        Thread stderrReader = startLineReader(process.getErrorStream(), stderrBuilder);

        // Waits up to 1800 seconds (30 minutes) for mysqldump to exit, then gives the reader up to
        // 5 more seconds to collect the remaining stderr.
        boolean finished = process.waitFor(1800, TimeUnit.SECONDS);
        stderrReader.join(5000);

        if (!finished) {
            process.destroyForcibly();
            throw new RuntimeException("mysqldump 执行超时（超过 30 分钟）");
        }

        // A non-zero exit raises with the collected stderr appended; doBackup catches it and
        // stores the message on the row.
        if (process.exitValue() != 0) {
            String stderr = stderrBuilder.toString().trim();
            throw new RuntimeException("mysqldump 执行失败，退出码: " + process.exitValue()
                    + (stderr.isEmpty() ? "" : "\n错误信息:\n" + stderr));
        }
    }

    /**
     * 执行 mysql 恢复，将备份文件内容通过 stdin 管道传入 mysql 进程。
     */
    private void executeMysqlSource(String dbName, String filePath)
            throws IOException, InterruptedException {
        String host = parseHost();
        int port = parsePort();
        String mysqlExe = resolveCommand("mysql");

        List<String> cmd = new ArrayList<>();
        cmd.add(mysqlExe != null ? mysqlExe : "mysql");
        cmd.addAll(Arrays.asList(
                "-h", host,
                "-P", String.valueOf(port),
                "-u", datasourceUsername,
                "--default-character-set=utf8mb4",
                dbName
        ));

        log.info("执行恢复命令: {} < {}", String.join(" ", maskPassword(cmd)), filePath);

        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.environment().put("MYSQL_PWD", datasourcePassword);
        // With stderr merged into stdout, one reader thread collects all of mysql's output.
        pb.redirectErrorStream(true);  // 合并 stderr -> stdout，MySQL 全部输出走 stdout

        Process process = pb.start();

        // 将备份文件内容分块写入 mysql stdin
        try (FileInputStream fis = new FileInputStream(new File(filePath));
             OutputStream stdin = process.getOutputStream()) {
            // The file is copied in 64 KiB chunks. Closing stdin at the end of the try block tells
            // mysql that input is finished.
            byte[] buffer = new byte[65536];
            int len;
            while ((len = fis.read(buffer)) != -1) {
                stdin.write(buffer, 0, len);
            }
            stdin.flush();
            // try-with-resources 会自动关闭 stdin，通知 mysql 输入结束
        } catch (IOException pipeEx) {
            // mysql 可能提前退出导致管道中断，仅记录警告
            log.warn("写入备份文件时管道中断（mysql 可能已提前退出）: {}", pipeEx.getMessage());
        }

        // 后台线程持续读取 stdout（即合并后的 stderr），防止管道缓冲区阻塞
        StringBuilder outputBuilder = new StringBuilder();
        // Draining starts once the input has been written. A broken pipe during writing was only
        // logged, so the exit code checked below decides success.
        Thread readerThread = startLineReader(process.getInputStream(), outputBuilder);

        // Waits up to 3600 seconds (60 minutes) for mysql to exit, then up to 5 more seconds for
        // the reader.
        boolean finished = process.waitFor(3600, TimeUnit.SECONDS);
        readerThread.join(5000);

        if (!finished) {
            process.destroyForcibly();
            throw new RuntimeException("mysql 恢复执行超时（超过 60 分钟）");
        }

        int exitCode = process.exitValue();
        String output = outputBuilder.toString().trim();

        // A non-zero exit raises with mysql's combined output appended, and restore stores that
        // message in errorMessage.
        if (exitCode != 0) {
            throw new RuntimeException("mysql source 执行失败，退出码: " + exitCode
                    + (output.isEmpty() ? "" : "\n详细输出:\n" + output));
        }
        // 退出码 0，已成功恢复，无需在意输出内容
        log.info("mysql 恢复完成，退出码: {}", exitCode);
    }

    /**
     * 日志输出用：隐藏命令参数中的密码。
     */
    private List<String> maskPassword(List<String> cmd) {
        // Works on a copy. Only an element exactly equal to "-p" + password is replaced; the
        // commands above pass the password through MYSQL_PWD, so they hold no such element.
        List<String> masked = new ArrayList<>(cmd);
        String passwordArg = "-p" + datasourcePassword;
        masked.replaceAll(arg -> passwordArg.equals(arg) ? "-p******" : arg);
        return masked;
    }

    /**
     * 后台守护线程：持续将流中的每一行读入 builder，防止管道缓冲区阻塞。
     */
    private Thread startLineReader(InputStream is, StringBuilder builder) {
        // The thread stops at end of stream or on an IOException. Callers wait for it with
        // join(5000) before reading the builder.
        Thread t = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(is, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Each line is stored followed by '\n', whatever line ending the stream used.
                    builder.append(line).append('\n');
                }
            } catch (IOException ignored) {
                // 进程被杀或管道关闭，正常退出
            }
        }, "stream-reader");
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** 截断字符串，超出部分以省略号代替。 */
    private static String truncate(String s, int maxLen) {
        // Null yields an empty string. A longer input comes back as maxLen plus one characters,
        // because the ellipsis is added after the cut.
        if (s == null) return "";
        return s.length() > maxLen ? s.substring(0, maxLen) + "…" : s;
    }
}
