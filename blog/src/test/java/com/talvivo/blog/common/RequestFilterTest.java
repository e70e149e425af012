/*
 * Checks request filtering and error mapping as seen by clients. SQL-like text in a query
 * parameter or a JSON body is refused with HTTP 400 and code 400, while ordinary prose with
 * similar words passes. Multipart requests and the /uploads path skip the scan and reach normal
 * handling. Business and runtime exceptions come back as HTTP 200 with code 500 and the exception
 * message.
 */
package com.talvivo.blog.common;

import com.talvivo.blog.IntegrationTest;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class RequestFilterTest extends IntegrationTest {

    @Test
    void sqlInjectionInParameterOrBodyIsRefusedWith400() throws Exception {
        // The request is refused with the code also set in the JSON body.
        mvc.perform(get("/config/site").param("q", "1 union select 1"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.code").value(400));
        mvc.perform(post("/admin/friend-links").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"name\":\"x; drop table friend_link\"}"))
                .andExpect(status().isBadRequest());
        // Free text containing execute, a double dash, sleep and band 3=4 must not be refused.
        mvc.perform(get("/config/site").param("q", "We execute the plan -- then sleep, band 3=4"))
                .andExpect(status().isOk());
    }

    @Test
    void multipartAndSkippedPrefixesAreNotScanned() throws Exception {
        // The multipart request carries the same text but gets 405 from an endpoint that takes
        // GET, not 400, showing it was not scanned.
        mvc.perform(multipart("/config/site").param("q", "1 union select 1"))
                .andExpect(status().isMethodNotAllowed());
        // Under /uploads the text is not scanned either; the missing file gives 404.
        mvc.perform(get("/uploads/a.png").param("q", "1 union select 1"))
                .andExpect(status().isNotFound());
    }

    @Test
    void bizAndRuntimeExceptionsReachClientAsResult() throws Exception {
        // A theme id with no row raises a business error, returned as HTTP 200 with code 500.
        mvc.perform(get("/admin/themes/{id}", Long.MAX_VALUE))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.code").value(500))
                .andExpect(jsonPath("$.message").value("主题不存在"));
        // An empty toggle body produces the enabled-is-required message, also as HTTP 200 with
        // code 500.
        mvc.perform(patch("/admin/app-modules/1/toggle").contentType(MediaType.APPLICATION_JSON).content("{}"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.code").value(500))
                .andExpect(jsonPath("$.message").value("enabled 参数不能为空"));
    }
}
