/*
 * Exercises the IP blacklist through its admin API and BannedIpService. It covers creating,
 * listing, toggling, updating and deleting entries, the 403 returned to a banned client identified
 * by the first X-Forwarded-For address, IP validation and uniqueness, and the cache that isBanned
 * reads. Each test uses a fresh 10.x.y.z address, so repeated runs do not collide with rows left
 * in the database.
 */
package com.talvivo.blog.admin;

import com.jayway.jsonpath.JsonPath;
import com.talvivo.blog.IntegrationTest;
import com.talvivo.blog.admin.service.BannedIpService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class BannedIpTest extends IntegrationTest {

    @Autowired
    BannedIpService bannedIpService;

    /** 每次运行不同的 10.x.y.z 地址 */
    private static String uniqueIp() {
        long n = System.nanoTime();
        // Each octet is reduced modulo 250 and the last one gets +1, so it falls in 1 to 250 and
        // the others in 0 to 249; for example n = 1000000 gives 10.0.0.17.
        return "10." + (n % 250) + "." + (n / 250 % 250) + "." + (n / 62500 % 250 + 1);
    }

    @Test
    void bannedClientGets403UntilToggledOff() throws Exception {
        String ip = uniqueIp();
        String body = mvc.perform(post("/admin/banned-ips").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"ip\":\"" + ip + "\",\"remark\":\"test\"}"))
                .andExpect(jsonPath("$.data.source").value("manual"))
                .andReturn().getResponse().getContentAsString();
        long id = ((Number) JsonPath.read(body, "$.data.id")).longValue();

        // 代理头中的第一个地址即客户端地址
        mvc.perform(get("/config/site").header("X-Forwarded-For", ip + ", 192.168.0.1"))
                .andExpect(status().isForbidden())
                .andExpect(jsonPath("$.code").value(403));
        // The keyword filter matches the unique address, so exactly one record comes back.
        mvc.perform(get("/admin/banned-ips").param("keyword", ip))
                .andExpect(jsonPath("$.data.length()").value(1));

        mvc.perform(patch("/admin/banned-ips/{id}/toggle", id).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"enabled\":0}"))
                .andExpect(jsonPath("$.code").value(200));
        // Once the record is disabled, the same address gets through without any call to refresh.
        mvc.perform(get("/config/site").header("X-Forwarded-For", ip))
                .andExpect(status().isOk());

        mvc.perform(delete("/admin/banned-ips/{id}", id)).andExpect(jsonPath("$.code").value(200));
        // After delete, the record can no longer be fetched by id.
        mvc.perform(get("/admin/banned-ips/{id}", id)).andExpect(jsonPath("$.message").value("记录不存在"));
    }

    @Test
    void ipIsValidatedAndUniqueAndEveryWriteRefreshesCache() throws Exception {
        String ip = uniqueIp();
        mvc.perform(post("/admin/banned-ips").contentType(MediaType.APPLICATION_JSON).content("{\"ip\":\"300.1.1.1\"}"))
                .andExpect(jsonPath("$.message").value("IP格式不正确"));
        mvc.perform(post("/admin/banned-ips").contentType(MediaType.APPLICATION_JSON).content("{\"ip\":\"\"}"))
                .andExpect(jsonPath("$.message").value("IP不能为空"));

        String body = mvc.perform(post("/admin/banned-ips").contentType(MediaType.APPLICATION_JSON)
                .content("{\"ip\":\"" + ip + "\",\"enabled\":0}")).andReturn().getResponse().getContentAsString();
        long id = ((Number) JsonPath.read(body, "$.data.id")).longValue();
        // A record created with enabled 0 does not make the address banned.
        assertFalse(bannedIpService.isBanned(ip));
        // A second POST for the same address is rejected even though the existing record is
        // disabled.
        mvc.perform(post("/admin/banned-ips").contentType(MediaType.APPLICATION_JSON).content("{\"ip\":\"" + ip + "\"}"))
                .andExpect(jsonPath("$.message").value("该IP已在黑名单中"));

        mvc.perform(put("/admin/banned-ips/{id}", id).contentType(MediaType.APPLICATION_JSON).content("{\"enabled\":1}"))
                .andExpect(jsonPath("$.code").value(200));
        assertTrue(bannedIpService.isBanned(ip));

        // 直接改库后需 refresh 才生效
        jdbc.update("UPDATE banned_ip SET enabled = 0 WHERE id = ?", id);
        // A direct database update bypasses the service, so isBanned keeps reporting the old state
        // until the refresh endpoint reloads it.
        assertTrue(bannedIpService.isBanned(ip));
        mvc.perform(post("/admin/banned-ips/refresh")).andExpect(jsonPath("$.code").value(200));
        assertFalse(bannedIpService.isBanned(ip));

        // autoBan 重新启用已解封的记录，保留原来源
        bannedIpService.autoBan(ip, "too many failures");
        assertTrue(bannedIpService.isBanned(ip));
        assertEquals("manual", jdbc.queryForObject("SELECT source FROM banned_ip WHERE id = ?", String.class, id));
        bannedIpService.delete(id);
        assertFalse(bannedIpService.isBanned(ip));

        String autoIp = uniqueIp();
        // For an address with no record, autoBan inserts one with source auto.
        bannedIpService.autoBan(autoIp, "too many failures");
        assertTrue(bannedIpService.isBanned(autoIp));
        assertEquals("auto", jdbc.queryForObject("SELECT source FROM banned_ip WHERE ip = ?", String.class, autoIp));
        // The row is removed with plain SQL, so refreshCache is called to drop the address from
        // the cache as well.
        jdbc.update("DELETE FROM banned_ip WHERE ip = ?", autoIp);
        bannedIpService.refreshCache();
    }
}
