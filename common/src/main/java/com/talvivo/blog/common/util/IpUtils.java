/*
 * Works out a request's client address from proxy headers, falling back to the socket's remote
 * address.
 */
package com.talvivo.blog.common.util;

import jakarta.servlet.http.HttpServletRequest;

/**
 * 客户端 IP 工具
 */
public final class IpUtils {

    private IpUtils() {
    }

    /**
     * 依次读取代理头与远端地址；多级代理时取第一个地址
     */
    public static String getClientIp(HttpServletRequest request) {
        if (request == null) {
            return null;
        }
        String ip = request.getHeader("X-Forwarded-For");
        // A header counts as absent when it is null, blank or the word unknown in any letter case.
        // The next source is then tried, in the order X-Forwarded-For, Proxy-Client-IP,
        // WL-Proxy-Client-IP, then the remote address.
        if (ip == null || ip.isBlank() || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getHeader("Proxy-Client-IP");
        }
        if (ip == null || ip.isBlank() || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getHeader("WL-Proxy-Client-IP");
        }
        if (ip == null || ip.isBlank() || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getRemoteAddr();
        }
        // For "A, B" the comma sits at index 1, so the result is "A". A value that begins with a
        // comma is returned whole, because the comma index must be above 0.
        int comma = ip == null ? -1 : ip.indexOf(',');
        return comma > 0 ? ip.substring(0, comma).trim() : ip;
    }
}
