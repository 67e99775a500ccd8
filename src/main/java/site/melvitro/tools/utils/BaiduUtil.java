/*
 * Submits page URLs to Baidu's link-push endpoint and binds the JSON reply to a BaiduPushModel.
 * The URLs are joined one per line into a plain-text body. The body is posted with site and token
 * as query parameters and a two-second timeout.
 */
package site.melvitro.tools.utils;

import cn.hutool.http.Header;
import cn.hutool.http.HttpRequest;
import cn.hutool.json.JSONUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import site.melvitro.tools.model.BaiduPushModel;

/**
 * BaiduUtil.
 */
@Component
public class BaiduUtil {

    private static final Logger log = LoggerFactory.getLogger(BaiduUtil.class);

    /**
     * API 提交接口.
     */
    private static final String PUSH_URL = System.getProperty("tools.baidu.push-url", "https://data.zz.baidu.com/urls");

    public BaiduPushModel baiduPush(String site, String token, List<String> urls) {
        StringBuilder stringBuilder = new StringBuilder();
        for (String url : urls) {
            // Every URL ends with a newline, so ["a","b"] becomes "a\nb\n"; an empty list sends an
            // empty body.
            stringBuilder.append(url).append("\n");
        }
        // Content-Length is taken from this byte count, which uses the platform default charset.
        byte[] body = stringBuilder.toString().getBytes();
        String res = HttpRequest
            .post(PUSH_URL + "?site=" + site + "&token=" + token)
            .header(Header.USER_AGENT, "curl/7.12.1")
            .header(Header.CONTENT_TYPE, "text/plain")
            .header(Header.CONTENT_LENGTH, String.valueOf(body.length))
            .header(Header.HOST, "data.zz.baidu.com")
            .body(body)
            .timeout(2000)
            .execute().body();
        return JSONUtil.toBean(JSONUtil.toJsonStr(res), BaiduPushModel.class);

    }

}
