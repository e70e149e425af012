/*
 * Caches values in Redis as JSON strings with an expiry in seconds, and reads them back into a
 * requested class with the shared ObjectMapper. get gives null both when the key is absent and
 * when the stored JSON no longer maps to the type, so callers see either case as a miss. set
 * throws IllegalStateException when the value cannot be written as JSON.
 */
package com.talvivo.blog.common.cache;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

import java.util.concurrent.TimeUnit;

/**
 * Redis 缓存：值以 JSON 存储
 */
@Component
public class RedisCache {

    private final StringRedisTemplate redisTemplate;
    private final ObjectMapper objectMapper;

    public RedisCache(StringRedisTemplate redisTemplate, ObjectMapper objectMapper) {
        this.redisTemplate = redisTemplate;
        this.objectMapper = objectMapper;
    }

    public <T> T get(String key, Class<T> type) {
        String json = redisTemplate.opsForValue().get(key);
        if (json == null) {
            return null;
        }
        try {
            return objectMapper.readValue(json, type);
        } catch (JsonProcessingException e) {
            return null;
        }
    }

    public void set(String key, Object value, long seconds) {
        try {
            redisTemplate.opsForValue().set(key, objectMapper.writeValueAsString(value), seconds, TimeUnit.SECONDS);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    public void delete(String key) {
        redisTemplate.delete(key);
    }
}
