/*
 * Request helpers: a check for full http(s) URLs, host extraction, and the visitor session lookup.
 * The tests show that unlocks are tied to this session. The two public session entry points take
 * the headers either from a functional-route ServerRequest or from the exchange held in the
 * Reactor context during rendering. Both feed the same private cookie-then-header lookup.
 */
package site.melvitro.tools.utils;

import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.URLUtil;

import java.net.URI;

import org.springframework.http.HttpCookie;
import org.springframework.http.HttpHeaders;
import org.springframework.util.MultiValueMap;
import org.springframework.web.filter.reactive.ServerWebExchangeContextFilter;
import org.springframework.web.reactive.function.server.ServerRequest;

import reactor.core.publisher.Mono;

import site.melvitro.tools.constant.CommonConstant;

/**
 * 通用工具类
 */
public class CommonUtil {

    /**
     * 是否为 http(s) 开头的完整地址
     */
    public static boolean isValidUrl(String url) {
        if (StrUtil.isBlank(url)) {
            return false;
        }
        try {
            // The URL is parsed instead of checked for a prefix, so "http:/x" (no host) returns
            // false. Input that does not parse throws, and the catch turns that into false.
            URI uri = new URI(url.trim());
            return StrUtil.equalsAnyIgnoreCase(uri.getScheme(), "http", "https") && StrUtil.isNotEmpty(uri.getHost());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 获取地址的域名
     */
    public static String getDomain(String url) {
        return URLUtil.url(url).getHost();
    }

    /**
     * 获取访客的会话标识
     */
    public static String getSessionId(ServerRequest request) {
        return getSessionId(request.cookies(), request.headers().asHttpHeaders());
    }

    /**
     * 获取当前渲染请求的访客会话标识，没有请求时为空
     */
    public static Mono<String> getCurrentSession() {
        // Mono.justOrEmpty turns a missing exchange into an empty Mono instead of an error. This
        // happens when no ServerWebExchangeContextFilter has stored one in the context.
        return Mono.deferContextual(context -> Mono.justOrEmpty(ServerWebExchangeContextFilter.getExchange(context)))
            .map(exchange -> getSessionId(exchange.getRequest().getCookies(), exchange.getRequest().getHeaders()));
    }

    private static String getSessionId(MultiValueMap<String, HttpCookie> cookies, HttpHeaders headers) {
        // The cookie named by SESSION is tried before the one named by XSRF_TOKEN, and a cookie
        // with an empty value is skipped. For example, an empty SESSION cookie and an XSRF_TOKEN
        // cookie of "abc" give "abc".
        for (String name : new String[] {CommonConstant.Headers.SESSION, CommonConstant.Headers.XSRF_TOKEN}) {
            HttpCookie cookie = cookies.getFirst(name);
            if (cookie != null && StrUtil.isNotEmpty(cookie.getValue())) {
                return cookie.getValue();
            }
        }
        // With neither cookie present it falls back to the WECHAT_SESSION_ID header. If that is
        // also absent it returns "", so this method never returns null.
        return StrUtil.nullToEmpty(headers.getFirst(CommonConstant.Headers.WECHAT_SESSION_ID));
    }
}
