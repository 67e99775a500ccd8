/*
 * Guards the plugin's API paths inside the Halo security filter chain. Requests outside the first
 * path set pass straight through. Matched requests are rejected with 401 unless
 * LywqPluginsUtil.checkAuth succeeds. For the three paths in the second set, a configured
 * WechatConfig authToken must also equal the Authorization header. A rejection ends the response
 * without calling the rest of the chain.
 */
package site.melvitro.tools.filter;

import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;

import org.springframework.http.HttpStatus;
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
public class ToolsPluginApiWebFilter implements AdditionalWebFilter {

    /**
     * Image and finalRedirectUrl paths appear here but not below, so they need only the checkAuth
     * result, not the token.
     */
    final ServerWebExchangeMatcher requiresMatcher = ServerWebExchangeMatchers.pathMatchers(
            "/apis/tools.melvitro.site/v1alpha1/wechat/mp/**",
            "/apis/tools.melvitro.site/v1alpha1/verificationCode/**",
            "/apis/tools.melvitro.site/v1alpha1/visitPassword/**",
            "/apis/tools.melvitro.site/v1alpha1/image/**",
            "/apis/tools.melvitro.site/v1alpha1/finalRedirectUrl/**"
    );

    final ServerWebExchangeMatcher authTokenMatcher = ServerWebExchangeMatchers.pathMatchers(
            "/apis/tools.melvitro.site/v1alpha1/wechat/mp/**",
            "/apis/tools.melvitro.site/v1alpha1/verificationCode/**",
            "/apis/tools.melvitro.site/v1alpha1/visitPassword/**"
    );


    private final LywqPluginsUtil lywqPluginsUtil;
    private final PluginCacheManager pluginCacheManager;

    private static final String ALL = "*";

    public ToolsPluginApiWebFilter(LywqPluginsUtil lywqPluginsUtil, PluginCacheManager pluginCacheManager) {
        this.lywqPluginsUtil = lywqPluginsUtil;
        this.pluginCacheManager = pluginCacheManager;
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
        return requiresMatcher.matches(exchange)
                .filter(ServerWebExchangeMatcher.MatchResult::isMatch)
                .switchIfEmpty(chain.filter(exchange).then(Mono.empty()))
                .flatMap(matchResult -> {
                    final var response = exchange.getResponse();
                    // checkAuth is passed nothing from the exchange; a false result rejects every
                    // path in the first set.
                    boolean checked = lywqPluginsUtil.checkAuth();
                    if (!checked) {
                        response.setStatusCode(HttpStatus.UNAUTHORIZED);
                        return response.setComplete();
                    }
                    return authTokenMatcher.matches(exchange)
                            .filter(ServerWebExchangeMatcher.MatchResult::isMatch)
                            .switchIfEmpty(chain.filter(exchange).then(Mono.empty()))
                            .flatMap(mr -> {
                                // The config is read on every matching request rather than held in
                                // a field.
                                WechatConfig config = pluginCacheManager.getConfig(WechatConfig.class);
                                String authToken = config.getAuthToken();
                                String authorization = exchange.getRequest().getHeaders().getFirst("Authorization");
                                // An empty or null token disables this check. With token abc, a
                                // header of abc passes, while a missing or different header gets
                                // 401.
                                if (!ObjectUtil.isEmpty(authToken) && !StrUtil.equals(authToken, authorization)) {
                                    response.setStatusCode(HttpStatus.UNAUTHORIZED);
                                    return response.setComplete();
                                }
                                return chain.filter(exchange);
                            });
                });
    }


    @Override
    public int getOrder() {
        // Runs at the authorization position in Spring Security's web filter order.
        return SecurityWebFiltersOrder.AUTHORIZATION.getOrder();
    }
}
