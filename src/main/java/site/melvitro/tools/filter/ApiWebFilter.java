package site.melvitro.tools.filter;

import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;

import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.security.config.web.server.SecurityWebFiltersOrder;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatcher;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatchers;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

import run.halo.app.security.AdditionalWebFilter;

import site.melvitro.tools.config.WechatConfig;
import site.melvitro.tools.utils.LywqPluginsUtil;
import site.melvitro.tools.utils.PluginCacheManager;

@Component
public class ApiWebFilter implements AdditionalWebFilter {
    /**
     * Outer matcher: requests outside it skip every check below.
     */
    final ServerWebExchangeMatcher requiresMatcher = ServerWebExchangeMatchers.pathMatchers("/tools/**");
    /**
     * Nested within requiresMatcher; only these paths need the token header.
     */
    final ServerWebExchangeMatcher verificationCodeMatcher = ServerWebExchangeMatchers.pathMatchers("/tools/verificationCode/**");

    private final LywqPluginsUtil lywqPluginsUtil;
    private final PluginCacheManager pluginCacheManager;

    private static final String ALL = "*";

    public ApiWebFilter(LywqPluginsUtil lywqPluginsUtil, PluginCacheManager pluginCacheManager) {

        this.lywqPluginsUtil = lywqPluginsUtil;
        this.pluginCacheManager = pluginCacheManager;
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
        // A non-match is filtered to empty, so switchIfEmpty runs the rest of the chain and
        // completes empty, and flatMap never runs for that request.
        return requiresMatcher.matches(exchange)
                .filter(ServerWebExchangeMatcher.MatchResult::isMatch)
                .switchIfEmpty(chain.filter(exchange).then(Mono.empty()))
                .flatMap(matchResult -> {
                    ServerHttpResponse response = exchange.getResponse();


                    // Checked on every matching request, before any path-specific check.
                    boolean checked = lywqPluginsUtil.checkAuth();
                    if (!checked) {
                        // 插件未授权时返回 401
                        response.setStatusCode(HttpStatus.UNAUTHORIZED);
                        // Completing the response here stops the chain, so no later filter or
                        // handler sees the request.
                        return response.setComplete();
                    }

                    // 验证码接口需校验 Authorization 令牌，其余接口直接放行
                    return verificationCodeMatcher.matches(exchange)
                            .filter(ServerWebExchangeMatcher.MatchResult::isMatch)
                            .switchIfEmpty(chain.filter(exchange).then(Mono.empty()))
                            .flatMap(mr -> {
                                // Read from the cache per request, so a changed token applies to
                                // the next request.
                                WechatConfig config = pluginCacheManager.getConfig(WechatConfig.class);
                                String authToken = config.getAuthToken();
                                String authorization = exchange.getRequest().getHeaders().getFirst("Authorization");

                                // A missing or empty configured token turns off the header check.
                                if (ObjectUtil.isEmpty(authToken)) {
                                    return chain.filter(exchange);
                                }
                                // Whole-value, case-sensitive match: token "abc" accepts header
                                // "abc" but not "Bearer abc".
                                if (!ObjectUtil.isEmpty(authorization) && StrUtil.equals(authToken, authorization)) {
                                    return chain.filter(exchange);
                                }

                                response.setStatusCode(HttpStatus.UNAUTHORIZED);
                                return response.setComplete();
                            });
                });
    }

    @Override
    public int getOrder() {
        // Places this filter at the authorization stage of Spring Security's filter order.
        return SecurityWebFiltersOrder.AUTHORIZATION.getOrder();
    }
}
