/*
 * Tests sensitive words in two ways. Through the public comment endpoint, an enabled word makes
 * the request fail before the article lookup. Through SensitiveWordService directly, the test
 * covers the enabled count, substring matching, paging, uniqueness, and matching that follows
 * updates and deletes. Each test creates a word with a nanoTime suffix and removes it in a finally
 * block, so a failed assertion does not leave a live word behind to block other comments.
 */
package com.talvivo.blog.admin;

import com.talvivo.blog.IntegrationTest;
import com.talvivo.blog.admin.entity.SensitiveWord;
import com.talvivo.blog.admin.service.SensitiveWordService;
import com.talvivo.blog.common.exception.BizException;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class SensitiveWordTest extends IntegrationTest {

    @Autowired
    SensitiveWordService sensitiveWordService;

    /**
     * Builds a comment body for article id Long.MAX_VALUE, which the test expects to have no
     * article. A comment that passes the word check is then answered with the article-not-found
     * message instead of being stored.
     */
    private String comment(String content) {
        return "{\"articleId\":" + Long.MAX_VALUE + ",\"content\":\"" + content + "\"}";
    }

    @Test
    void commentWithEnabledWordIsAnswered403UntilWordDisabled() throws Exception {
        String text = "bad" + System.nanoTime();
        SensitiveWord word = new SensitiveWord();
        word.setWord(text);
        word.setCategory("test");
        word = sensitiveWordService.create(word);
        try {
            // A match is reported as code 403 inside an HTTP 200 response.
            mvc.perform(post("/comments/create").contentType(MediaType.APPLICATION_JSON).content(comment("so " + text)))
                    .andExpect(status().isOk())
                    .andExpect(jsonPath("$.code").value(403))
                    .andExpect(jsonPath("$.message").value("内容包含禁止词汇，请修改后重试"));

            // Disabling the word, without deleting it, is enough to let the same text through.
            sensitiveWordService.toggleEnabled(word.getId(), 0);
            // 放行后由控制器处理：文章不存在
            mvc.perform(post("/comments/create").contentType(MediaType.APPLICATION_JSON).content(comment("so " + text)))
                    .andExpect(jsonPath("$.message").value("文章不存在"));
        } finally {
            sensitiveWordService.delete(word.getId());
        }
    }

    @Test
    void serviceKeepsWordsUniqueAndCacheInStepWithWrites() {
        String text = "w" + System.nanoTime();
        // The count is taken before creating, so the check holds whatever other enabled words
        // exist.
        long before = sensitiveWordService.countEnabled();
        SensitiveWord word = new SensitiveWord();
        word.setWord(text);
        word.setCategory("cat" + text);
        word = sensitiveWordService.create(word);
        Long id = word.getId();
        try {
            // A new word comes back enabled even though the test never sets that field.
            assertEquals(1, word.getEnabled());
            assertEquals(before + 1, sensitiveWordService.countEnabled());
            // containsSensitive returns the matched word for text that merely contains it, here
            // wrapped in x and y. It returns null when nothing matches.
            assertEquals(text, sensitiveWordService.containsSensitive("x" + text + "y"));
            assertEquals(1, sensitiveWordService.getPage(1, 10, text, "cat" + text).getTotal());
            assertEquals(text, sensitiveWordService.getDetail(id).getWord());

            SensitiveWord dup = new SensitiveWord();
            dup.setWord(text);
            // Duplicate word text and missing word text are both rejected with BizException.
            assertEquals("该敏感词已存在", assertThrows(BizException.class, () -> sensitiveWordService.create(dup)).getMessage());
            assertEquals("敏感词不能为空", assertThrows(BizException.class, () -> sensitiveWordService.create(new SensitiveWord())).getMessage());

            SensitiveWord change = new SensitiveWord();
            change.setId(id);
            change.setWord(text + "z");
            // After the rename the old text no longer matches and the new one does, so the matcher
            // does not keep the stale word.
            sensitiveWordService.update(change);
            assertNull(sensitiveWordService.containsSensitive("x" + text + "y"));
            assertEquals(text + "z", sensitiveWordService.containsSensitive(text + "z"));
        } finally {
            sensitiveWordService.delete(id);
        }
        // Deleting restores the enabled count. getDetail on the removed id then throws the generic
        // record-not-found message.
        assertEquals(before, sensitiveWordService.countEnabled());
        assertEquals("记录不存在", assertThrows(BizException.class, () -> sensitiveWordService.getDetail(id)).getMessage());
    }
}
