/*
 * Gets a WeChat access token from the token endpoint using the app id and secret from the plugin
 * config cache. It keeps the token in an in-memory timed cache under the single key "accessToken".
 * getAccessToken serves the cached value while it lives; otherwise getAccessTokenFromWechat
 * requests a new token, checks it, caches it and returns it.
 */
package site.melvitro.tools.utils;

import cn.hutool.cache.CacheUtil;
import cn.hutool.cache.impl.TimedCache;
import cn.hutool.core.date.DateUnit;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import site.melvitro.tools.config.WechatConfig;

@Component
public class WechatAccessTokenFetcher {
    private static final Logger log = LoggerFactory.getLogger(WechatAccessTokenFetcher.class);
    private PluginCacheManager pluginCacheManager;

    // 微信API地址及端点
    static final String API_URL = System.getProperty("tools.wechat.api-url", "https://api.weixin.qq.com");
    /**
     * API_URL is read from the system property once, when the class loads, so an override must be
     * set before that.
     */
    private static final String ACCESS_TOKEN_API_URL = API_URL + "/cgi-bin/token";
    /**
     * An entry expires 7000 seconds after it is put; the constructor uses the same interval to
     * schedule pruning.
     */
    TimedCache<String, String> timedCache = CacheUtil.newTimedCache(7000 * DateUnit.SECOND.getMillis());


    public WechatAccessTokenFetcher(PluginCacheManager pluginCacheManager) {
        this.pluginCacheManager = pluginCacheManager;
        // 定时清理过期缓存
        timedCache.schedulePrune(7000 * DateUnit.SECOND.getMillis());
    }


    public String getAccessTokenFromWechat() {
        // The config is read on every fetch, so changed credentials apply from the next fetch on.
        WechatConfig wechatConfig = pluginCacheManager.getConfig(WechatConfig.class);
        // 设置请求参数
        HttpRequest request = HttpRequest.get(ACCESS_TOKEN_API_URL
                + "?grant_type=client_credential"
                + "&appid=" + wechatConfig.getWechatAppId()
                + "&secret=" + wechatConfig.getWechatAppSecret());
        // 执行请求并获取响应
        HttpResponse response = request.execute();
        // Non-2xx statuses throw here; error payloads sent with a success status throw at the
        // empty-token check below.
        if (!response.isOk()) {
            throw new RuntimeException("Failed : HTTP error code : " + response.getStatus());
        }
        String jsonStr = response.body();
        // 解析JSON响应
        JSONObject jsonObject = JSONUtil.parseObj(jsonStr);
        String accessToken = jsonObject.getStr("access_token");
        // An empty token is neither cached nor returned.
        if(StrUtil.isEmpty(accessToken)){
            log.error("Failed : access_token is empty！{}", jsonObject);
            throw new RuntimeException("Failed : access_token is empty！" + jsonObject);
        }
        // This overwrites any earlier token and restarts its 7000-second lifetime.
        timedCache.put("accessToken", accessToken);
        return accessToken;
    }

    public String getAccessToken(){
        // Passing false keeps reads from extending the lifetime, so the token expires 7000 seconds
        // after it was fetched, however often it is read.
        String accessToken = timedCache.get("accessToken", false);
        // A missing or expired entry yields null, which triggers a fresh fetch.
        if(StrUtil.isEmpty(accessToken)){
            return getAccessTokenFromWechat();
        }
        return accessToken;
    }
}
