/*
 * Runs a cron-triggered database backup through DatabaseBackupService.doBackup(), gated by two
 * config flags that are re-checked on every trigger. An AtomicBoolean keeps runs on this instance
 * from overlapping. An AtomicReference holds the latest SchedulerStatus, which init() and each
 * trigger replace and getStatus() reads. Nothing coordinates separate instances, so each node with
 * both flags on runs its own backups.
 */
package com.talvivo.blog.admin.scheduler;

import com.talvivo.blog.admin.service.DatabaseBackupService;

import jakarta.annotation.PostConstruct;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 数据库定时备份调度器
 * <p>
 * 独立于 {@link DatabaseBackupService#doBackup()} 之外，独立管控定时调度逻辑：
 * </p>
 * <ul>
 *   <li>按 Cron 表达式在配置的指定时间自动触发备份（`@Scheduled`）</li>
 *   <li>支持节点级别开关控制（仅部分节点参与调度，其余节点跳过）</li>
 *   <li>防止并发执行：通过 {@link AtomicBoolean} 确保本实例同一时刻只有一个调度任务运行，上次未完成时跳过</li>
 *   <li>调度状态实时记录，供管理后台查看</li>
 * </ul>
 * <p>
 * 配置项：
 * </p>
 * <pre>{@code
 * blog:
 *   scheduler:
 *     backup:
 *       enabled: true
 *       cron: "0 0 1 * * ?"          # 每天凌晨1点
 *       node-enabled: true           # 当前节点是否参与调度
 * }</pre>
 *
 * @see DatabaseBackupService 数据库备份服务
 */
@Component
public class DatabaseBackupScheduler {

    private static final Logger log = LoggerFactory.getLogger(DatabaseBackupScheduler.class);
    /**
     * Formats both the log timestamps and the lastScheduleTime string stored in each status
     * record.
     */
    private static final DateTimeFormatter LOG_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * 定时调度总开关
     * <p>默认 false，需在配置中设为 true 方可启用。</p>
     */
    @Value("${blog.scheduler.backup.enabled:false}")
    private boolean enabled;

    /**
     * Cron 表达式，用于控制备份触发时间
     * <p>默认每天凌晨 1 点执行全量备份。</p>
     */
    @Value("${blog.scheduler.backup.cron:0 0 1 * * ?}")
    private String cronExpression;

    /**
     * 当前节点是否参与调度
     * <p>在集群部署场景下，可按节点控制是否参与定时调度（默认 false）。</p>
     */
    @Value("${blog.scheduler.backup.node-enabled:false}")
    private boolean nodeEnabled;

    /**
     * 当前实例标识（用于多节点日志追踪）
     */
    @Value("${spring.application.instance-id:${server.port}}")
    private String instanceId;

    /**
     * 执行锁标志（防止本实例并发执行备份调度）
     * <p>true 表示正在执行调度任务，此时再次触发将跳过并输出警告日志。</p>
     */
    private final AtomicBoolean executing = new AtomicBoolean(false);

    /**
     * 最新调度状态记录对象
     * <p>记录最后一次调度时间、执行结果和相关信息，供管理后台查询。</p>
     */
    private final AtomicReference<SchedulerStatus> latestStatus =
            new AtomicReference<>(new SchedulerStatus(null, "idle", "未启动"));

    @Autowired
    private DatabaseBackupService databaseBackupService;

    /**
     * 启动时输出调度配置信息到日志，方便运维确认。
     * <p>通过 {@link PostConstruct} 在 Spring Bean 初始化后自动执行，输出当前节点是否参与调度。</p>
     */
    @PostConstruct
    public void init() {
        // Returning here leaves latestStatus at its initial "idle" record, so a disabled or
        // non-participating node never shows "active".
        if (!enabled) {
            log.info("[定时备份] 功能已关闭，跳过调度器初始化 (enabled=false)");
            return;
        }
        if (!nodeEnabled) {
            log.info("[定时备份] 当前节点不参与调度，仅手动备份模式 (node-enabled=false, instance={})", instanceId);
            return;
        }
        // The cronExpression field is used only in this log line. The @Scheduled trigger reads the
        // same property key and default directly, so both resolve to the same value.
        log.info("[定时备份] 调度器已启用，节点={}, cron={}, 下次执行时间将由Spring Scheduler计算",
                instanceId, cronExpression);
        latestStatus.set(new SchedulerStatus(
                LocalDateTime.now().format(LOG_FORMATTER), "active", "调度器已启动，等待定时触发"));
    }

    /**
     * 定时触发的备份任务（Spring @Scheduled 编排入口）
     * <p>
     * 借用 {@link AtomicBoolean#compareAndSet} 确保同一时刻只有一次调度在执行；
     * 若上次备份任务仍在进行中，本次触发直接跳过并记录为 skip 状态。
     * </p>
     */
    @Scheduled(cron = "${blog.scheduler.backup.cron:0 0 1 * * ?}")
    public void scheduledBackup() {
        // Spring registers the @Scheduled method whatever these flags say, so each trigger still
        // calls this method. When a flag is off, it returns without changing the status.
        if (!enabled) {
            return;
        }
        if (!nodeEnabled) {
            return;
        }

        // Captured before the lock attempt, so skip, running, submitted and error records all
        // carry the trigger time, not the completion time.
        String scheduleTime = LocalDateTime.now().format(LOG_FORMATTER);

        // CAS 防止并发执行
        if (!executing.compareAndSet(false, true)) {
            // This overwrites the "running" status of the run still in progress. When that run
            // finishes, it replaces this record with its own submitted or error result.
            log.warn("[定时备份] {} 触发时检测到上次备份仍在进行，跳过本次调度", scheduleTime);
            latestStatus.set(new SchedulerStatus(scheduleTime, "skip", "上次备份未完成，本次跳过"));
            return;
        }

        log.info("[定时备份] {} 定时任务触发，开始执行全量备份...", scheduleTime);
        latestStatus.set(new SchedulerStatus(scheduleTime, "running", "正在执行备份"));

        try {
            // The lock is held only while doBackup() executes inside this call.
            databaseBackupService.doBackup();
            String doneTime = LocalDateTime.now().format(LOG_FORMATTER);
            log.info("[定时备份] {} 备份任务提交成功，请查看备份列表确认完成状态", doneTime);
            // "submitted" means only that doBackup() returned without throwing. The message text
            // is fixed and is not measured from the backup.
            latestStatus.set(new SchedulerStatus(scheduleTime, "submitted", "备份任务已提交，预计15-30分钟完成"));
        } catch (Exception e) {
            String failTime = LocalDateTime.now().format(LOG_FORMATTER);
            // Passing the exception as the last argument makes SLF4J log the stack trace as well
            // as the message.
            log.error("[定时备份] {} 定时备份异常: {}", failTime, e.getMessage(), e);
            latestStatus.set(new SchedulerStatus(scheduleTime, "error", "执行异常: " + e.getMessage()));
        } finally {
            // Releasing in finally clears the flag on every exit, including Errors that the catch
            // does not handle. Otherwise, every later trigger would be skipped.
            executing.set(false);
        }
    }

    /**
     * 获取最新调度状态
     * <p>供管理后台前端查询调度器状态。</p>
     */
    public SchedulerStatus getStatus() {
        // Returns the current immutable record. Callers see one consistent time, state and message
        // even while a backup updates the reference.
        return latestStatus.get();
    }

    /**
     * 调度状态记录（不可变）
     * <p>
     * 记录最后一次调度触发时间、执行状态和描述消息，供管理后台实时展示。
     * </p>
     *
     * @param lastScheduleTime 最后一次调度时间（格式：yyyy-MM-dd HH:mm:ss）
     * @param state            状态：idle / active / running / submitted / skip / error
     * @param message          状态描述信息，如 "备份任务已提交" / "上次备份未完成" 等
     */
    public record SchedulerStatus(String lastScheduleTime, String state, String message) {

        /** 返回状态对应的中文描述 */
        public String getStateText() {
            // "idle", and any state not listed, falls to the default text.
            return switch (state) {
                case "submitted" -> "已提交";
                case "skip" -> "已跳过";
                case "error" -> "异常";
                case "running" -> "执行中";
                case "active" -> "已启动";
                default -> "未执行";
            };
        }

        /** 返回状态对应的前端标签类型 */
        public String getTagType() {
            // submitted and running share "success", and skip shares "info" with the default
            // branch.
            return switch (state) {
                case "submitted", "running" -> "success";
                case "skip" -> "info";
                case "error" -> "danger";
                case "active" -> "warning";
                default -> "info";
            };
        }
    }
}
