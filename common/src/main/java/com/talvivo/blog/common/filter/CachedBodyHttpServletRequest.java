/*
 * Wraps a request and reads its whole body into memory once, at construction, so the body can be
 * read again through getInputStream, getReader or getCachedBodyString as often as needed. Each
 * getInputStream call returns a fresh stream that starts at the first cached byte. Text is decoded
 * with the request's character encoding, or UTF-8 when none is set.
 */
package com.talvivo.blog.common.filter;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * 缓存请求体的请求包装：请求体可被后续过滤器与控制器重复读取
 */
public class CachedBodyHttpServletRequest extends HttpServletRequestWrapper {

    private final byte[] cachedBody;

    public CachedBodyHttpServletRequest(HttpServletRequest request) throws IOException {
        super(request);
        // 表单参数需在读取请求体之前解析，否则容器无法再取到它们
        request.getParameterMap();
        this.cachedBody = request.getInputStream().readAllBytes();
    }

    public String getCachedBodyString() {
        return new String(cachedBody, charset());
    }

    private Charset charset() {
        String encoding = getCharacterEncoding();
        return encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
    }

    @Override
    public ServletInputStream getInputStream() {
        ByteArrayInputStream in = new ByteArrayInputStream(cachedBody);
        return new ServletInputStream() {
            @Override
            public boolean isFinished() {
                // True once every cached byte has been read; an empty body is finished from the
                // start.
                return in.available() == 0;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener listener) {
                // Only blocking reads are supported: isReady is always true, and asynchronous read
                // listeners are refused.
                throw new UnsupportedOperationException();
            }

            @Override
            public int read() {
                return in.read();
            }

            @Override
            public int read(byte[] b, int off, int len) {
                return in.read(b, off, len);
            }
        };
    }

    @Override
    public BufferedReader getReader() {
        return new BufferedReader(new InputStreamReader(getInputStream(), charset()));
    }
}
