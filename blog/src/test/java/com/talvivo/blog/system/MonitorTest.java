/*
 * Calls the monitor overview endpoint through MockMvc and checks each JSON section against the
 * machine running the test. It covers CPU count and a two-decimal usage figure, memory as bytes
 * and as a scaled unit string, disk and network arrays, JVM uptime text, and OS architecture.
 */
package com.talvivo.blog.system;

import com.talvivo.blog.IntegrationTest;
import org.junit.jupiter.api.Test;

import static org.hamcrest.Matchers.greaterThan;
import static org.hamcrest.Matchers.matchesPattern;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

class MonitorTest extends IntegrationTest {

    @Test
    void overviewReportsEverySectionOfThisMachine() throws Exception {
        // The pid and os.arch expectations are read from this same JVM, so the endpoint must
        // describe the process that serves the request.
        mvc.perform(get("/admin/monitor/overview"))
                .andExpect(jsonPath("$.code").value(200))
                .andExpect(jsonPath("$.data.cpu.cpuNum").value(greaterThan(0)))
                .andExpect(jsonPath("$.data.cpu.usedPercent").value(matchesPattern("\\d+\\.\\d{2}")))
                .andExpect(jsonPath("$.data.memory.totalBytes").value(greaterThan(0L)))
                .andExpect(jsonPath("$.data.memory.total").value(matchesPattern("\\d+\\.\\d{2} [KMGTPE]?B")))
                .andExpect(jsonPath("$.data.disk").isArray())
                .andExpect(jsonPath("$.data.network").isArray())
                .andExpect(jsonPath("$.data.jvm.pid").value(ProcessHandle.current().pid()))
                .andExpect(jsonPath("$.data.jvm.runTime").value(matchesPattern("\\d+ 天 \\d+ 小时 \\d+ 分钟")))
                .andExpect(jsonPath("$.data.os.arch").value(System.getProperty("os.arch")));
    }
}
