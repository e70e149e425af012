/*
 * Gathers a one-shot snapshot of host and JVM metrics and returns it from one admin GET endpoint.
 * overview calls six builders in a fixed order. Each builder turns readings from the shared OSHI
 * SystemInfo or the java.lang.management beans into maps whose keys keep insertion order. Sizes,
 * speeds and uptime become display strings through three static formatters, and percentages get
 * two decimals from a shared DecimalFormat.
 */
package com.talvivo.blog.monitor.controller;

import cn.hutool.core.util.StrUtil;

import com.talvivo.blog.common.result.Result;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.GlobalMemory;
import oshi.hardware.NetworkIF;
import oshi.software.os.FileSystem;
import oshi.software.os.OSFileStore;
import oshi.software.os.OperatingSystem;

/**
 * 系统监控控制器
 */
@RestController
@RequestMapping("/admin/monitor")
public class SysMonitorController {

    /**
     * The "0.00" pattern prints two decimals and at least one integer digit, so 0.5 becomes
     * "0.50".
     */
    private static final DecimalFormat DF = new DecimalFormat("0.00");
    private static final long ONE_KB = 1024;
    private static final long ONE_MB = ONE_KB * 1024;
    private static final long ONE_GB = ONE_MB * 1024;

    /**
     * One SystemInfo serves every request, and overview is synchronized so the builders never read
     * from it concurrently.
     */
    private final SystemInfo systemInfo = new SystemInfo();

    /**
     * 获取系统监控全量信息
     */
    @GetMapping("/overview")
    public synchronized Result<Map<String, Object>> overview() {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("cpu", buildCpuInfo());
        data.put("memory", buildMemoryInfo());
        data.put("disk", buildDiskInfo());
        data.put("network", buildNetworkInfo());
        data.put("jvm", buildJvmInfo());
        data.put("os", buildOsInfo());
        return Result.success(data);
    }

    /**
     * Reads the processor's cumulative per-type tick counters and shows each category as a share
     * of the summed ticks, counting everything except idle and iowait as busy. For example, ticks
     * summing to 1000 with idle 700 and iowait 50 give used 250, so usedPercent is "25.00", idle
     * is "70.00" and iowait is "5.00".
     */
    private Map<String, Object> buildCpuInfo() {
        CentralProcessor processor = systemInfo.getHardware().getProcessor();

        // USER and NICE are added together, so userPercent covers both normal and niced user time.
        long[] ticks = processor.getSystemCpuLoadTicks();
        long user = ticks[CentralProcessor.TickType.USER.getIndex()]
                + ticks[CentralProcessor.TickType.NICE.getIndex()];
        long sys = ticks[CentralProcessor.TickType.SYSTEM.getIndex()];
        long idle = ticks[CentralProcessor.TickType.IDLE.getIndex()];
        long iowait = ticks[CentralProcessor.TickType.IOWAIT.getIndex()];
        long total = ticks.length > 0
                ? Arrays.stream(ticks).sum() : 0;
        long used = total - idle - iowait;
        // Each percentage is guarded on total, so an all-zero tick array yields "0.00" instead of
        // dividing by zero.
        double usagePercent = total > 0 ? (double) used / total * 100 : 0;

        Map<String, Object> cpu = new LinkedHashMap<>();
        cpu.put("cpuNum", processor.getLogicalProcessorCount());
        cpu.put("physicalProcessorCount", processor.getPhysicalProcessorCount());
        cpu.put("vendor", StrUtil.nullToEmpty(processor.getProcessorIdentifier().getVendor()));
        cpu.put("model", StrUtil.nullToEmpty(processor.getProcessorIdentifier().getName()));
        cpu.put("usedPercent", DF.format(usagePercent));
        cpu.put("system", DF.format(total > 0 ? (double) sys / total * 100 : 0));
        cpu.put("idle", DF.format(total > 0 ? (double) idle / total * 100 : 0));
        cpu.put("iowait", DF.format(total > 0 ? (double) iowait / total * 100 : 0));
        cpu.put("userPercent", DF.format(total > 0 ? (double) user / total * 100 : 0));
        return cpu;
    }

    /**
     * Used memory is total minus available, so usedBytes and usedPercent follow what OSHI reports
     * as available.
     */
    private Map<String, Object> buildMemoryInfo() {
        GlobalMemory memory = systemInfo.getHardware().getMemory();
        long total = memory.getTotal();
        long available = memory.getAvailable();
        long used = total - available;

        Map<String, Object> mem = new LinkedHashMap<>();
        mem.put("total", formatBytes(total));
        mem.put("totalBytes", total);
        mem.put("used", formatBytes(used));
        mem.put("usedBytes", used);
        mem.put("available", formatBytes(available));
        mem.put("usedPercent", DF.format(total > 0 ? (double) used / total * 100 : 0));
        return mem;
    }

    private List<Map<String, Object>> buildDiskInfo() {
        OperatingSystem os = systemInfo.getOperatingSystem();
        FileSystem fileSystem = os.getFileSystem();
        List<OSFileStore> fileStores = fileSystem.getFileStores();

        List<Map<String, Object>> disks = new ArrayList<>();
        for (OSFileStore store : fileStores) {
            // File stores with a blank name are left out, as are those whose type contains "cdrom"
            // in any letter case.
            if (StrUtil.isBlank(store.getName())) {
                continue;
            }
            if (store.getType().toLowerCase().contains("cdrom")) {
                continue;
            }

            long total = store.getTotalSpace();
            long usable = store.getUsableSpace();
            // A store with zero total reports "0 B" sizes and a usedPercent of "0.00".
            long used = total - usable;

            Map<String, Object> disk = new LinkedHashMap<>();
            disk.put("dirName", StrUtil.nullToEmpty(store.getMount()));
            disk.put("sysTypeName", store.getType());
            disk.put("typeName", store.getName());
            disk.put("total", formatBytes(total));
            disk.put("used", formatBytes(used));
            disk.put("free", formatBytes(usable));
            disk.put("usedPercent", DF.format(total > 0 ? (double) used / total * 100 : 0));
            disks.add(disk);
        }

        return disks;
    }

    private List<Map<String, Object>> buildNetworkInfo() {
        List<Map<String, Object>> netIfaces = new ArrayList<>();
        // Any exception ends the loop, and the interfaces collected so far are still returned, so
        // the endpoint answers even when enumeration fails partway.
        try {
            List<NetworkIF> ifs = systemInfo.getHardware().getNetworkIFs();
            for (NetworkIF iface : ifs) {
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("name", iface.getName());
                info.put("displayName", StrUtil.nullToEmpty(iface.getDisplayName()));
                info.put("macAddr", StrUtil.nullToEmpty(iface.getMacaddr()));
                // OSHI reports speed in bits per second, and dividing by 8 gives bytes. A
                // 1,000,000,000 bit/s link becomes 125,000,000 B/s and shows as "119.21 MB/s",
                // while a zero speed shows "-".
                info.put("transmitSpeed", iface.getSpeed() > 0
                        ? formatBytesSpeed(iface.getSpeed() / 8) : "-");

                // Only the first IPv4 address is reported, and an interface with none gets an
                // empty string.
                String[] ipv4 = iface.getIPv4addr();
                info.put("ipv4addr", ipv4 != null && ipv4.length > 0
                        ? StrUtil.nullToEmpty(ipv4[0]) : "");

                // 流量信息
                info.put("transmitBytes", formatBytes(iface.getBytesSent()));
                info.put("receiveBytes", formatBytes(iface.getBytesRecv()));
                info.put("txPackets", String.valueOf(iface.getPacketsSent()));
                info.put("rxPackets", String.valueOf(iface.getPacketsRecv()));

                netIfaces.add(info);
            }
        } catch (Exception ignored) {
        }
        return netIfaces;
    }

    private Map<String, Object> buildJvmInfo() {
        RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();
        MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();

        MemoryUsage heap = memoryBean.getHeapMemoryUsage();
        MemoryUsage nonHeap = memoryBean.getNonHeapMemoryUsage();

        Map<String, Object> jvm = new LinkedHashMap<>();
        jvm.put("name", System.getProperty("java.version")
                + " (" + System.getProperty("java.vendor") + ")");
        jvm.put("home", StrUtil.nullToEmpty(System.getProperty("java.home")));
        jvm.put("pid", runtimeBean.getPid());
        jvm.put("runTime", formatRunTime(ManagementFactory.getRuntimeMXBean().getUptime()));
        jvm.put("threads", ManagementFactory.getThreadMXBean().getThreadCount());
        jvm.put("daemonThreads", ManagementFactory.getThreadMXBean().getDaemonThreadCount());
        jvm.put("heapUsed", formatBytes(heap.getUsed()));
        // MemoryUsage returns -1 when the maximum is undefined, and formatBytes renders that as "0
        // B".
        jvm.put("heapMax", formatBytes(heap.getMax()));
        jvm.put("nonHeapUsed", formatBytes(nonHeap.getUsed()));
        jvm.put("nonHeapMax", formatBytes(nonHeap.getMax()));
        return jvm;
    }

    private Map<String, Object> buildOsInfo() {
        OperatingSystem os = systemInfo.getOperatingSystem();
        OperatingSystem.OSVersionInfo version = os.getVersionInfo();

        Map<String, Object> info = new LinkedHashMap<>();
        info.put("name", os.getFamily() + " " + version.getBuildNumber());
        info.put("arch", StrUtil.nullToEmpty(System.getProperty("os.arch")));
        info.put("version", version.getVersion());
        return info;
    }

    // ==================== 格式化工具 ====================

    private static String formatBytes(long bytes) {
        // Zero and negative counts return here, which also keeps Math.log from getting
        // non-positive input.
        if (bytes <= 0) {
            return "0 B";
        }
        // exp is the whole number of 1024 steps that fit in the value, found by logarithm, and the
        // letter index is capped at 5 so E is the largest unit. For example, 1536 gives exp 1 and
        // then "1.50 KB", while 1023 gives exp 0 and "1023.00 B".
        int exp = (int) (Math.log(bytes) / Math.log(ONE_KB));
        String prefix = exp == 0 ? "B" : "KMGTPE".charAt(Math.min(exp - 1, 5)) + "B";
        return DF.format(bytes / Math.pow(ONE_KB, exp)) + " " + prefix;
    }

    /**
     * Works like formatBytes with a "/s" suffix, except that non-positive input yields "-".
     */
    private static String formatBytesSpeed(long bytesPerSec) {
        if (bytesPerSec <= 0) {
            return "-";
        }
        int exp = (int) (Math.log(bytesPerSec) / Math.log(ONE_KB));
        String prefix = exp == 0 ? "B/s" : "KMGTPE".charAt(Math.min(exp - 1, 5)) + "B/s";
        return DF.format(bytesPerSec / Math.pow(ONE_KB, exp)) + " " + prefix;
    }

    /**
     * Splits uptime into whole days, hours and minutes and drops the seconds, so 90,061,000 ms
     * becomes 1 day, 1 hour and 1 minute. The int constants stay in range because a day is
     * 86,400,000 ms.
     */
    private static String formatRunTime(long millis) {
        long days = millis / (1000 * 60 * 60 * 24);
        long hours = (millis % (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
        long mins = (millis % (1000 * 60 * 60)) / (1000 * 60);
        return days + " 天 " + hours + " 小时 " + mins + " 分钟";
    }
}
