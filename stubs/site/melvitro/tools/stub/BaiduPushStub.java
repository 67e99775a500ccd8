/*
 * Small working replacement for Baidu's link push server on localhost: POST /urls?site=&token=
 * takes newline-separated URLs for the one token it was started with and counts them against a
 * daily quota.
 */
package site.melvitro.tools.stub;

import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.URLUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Serves one POST /urls context on a random localhost port, counting accepted URLs against a daily
 * quota that resets by date. Replies carry success, remain and not_same_site only; unlike Baidu's
 * service, which also lists bad URLs under not_valid, a malformed URL here makes URLUtil.url
 * throw.
 */
public class BaiduPushStub {

    private final HttpServer server;

    private final List<String> pushed = new ArrayList<>();

    private LocalDate day = LocalDate.now();

    private int used;

    public BaiduPushStub(String token, int dailyQuota) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/urls", exchange -> {
            Map<String, String> query = WechatApiStub.query(exchange);
            String body = IoUtil.read(exchange.getRequestBody(), StandardCharsets.UTF_8);
            JSONObject result = JSONUtil.createObj();
            if (!"POST".equals(exchange.getRequestMethod()) || !token.equals(query.get("token"))) {
                result.set("error", 401).set("message", "token is not valid");
            } else {
                synchronized (this) {
                    if (!LocalDate.now().equals(day)) {
                        day = LocalDate.now();
                        used = 0;
                    }
                    List<String> notSameSite = new ArrayList<>();
                    int success = 0;
                    for (String url : StrUtil.splitTrim(body, '\n')) {
                        if (!StrUtil.equals(URLUtil.url(url).getAuthority(), query.get("site"))) {
                            notSameSite.add(url);
                        } else if (used < dailyQuota) {
                            used++;
                            success++;
                            pushed.add(url);
                        }
                    }
                    result.set("success", success).set("remain", dailyQuota - used).set("not_same_site", notSameSite);
                }
            }
            WechatApiStub.send(exchange, "application/json", result.toString().getBytes(StandardCharsets.UTF_8));
        });
        server.start();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /**
     * The URLs accepted so far.
     */
    public synchronized List<String> pushed() {
        return new ArrayList<>(pushed);
    }

    public void stop() {
        server.stop(0);
    }
}
