/*
 * Small working replacement for WeChat's API server on localhost: /cgi-bin/token issues access
 * tokens for the one app id and secret it was started with, /cgi-bin/media/get serves the files of
 * its media folder to holders of such a token.
 */
package site.melvitro.tools.stub;

import cn.hutool.core.util.IdUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONUtil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class WechatApiStub {

    private final HttpServer server;

    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public WechatApiStub(String appId, String secret, Path mediaFolder) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Only appid and secret are checked, and grant_type is ignored here, unlike WeChat, which
        // requires client_credential.
        server.createContext("/cgi-bin/token", exchange -> {
            Map<String, String> query = query(exchange);
            if (!appId.equals(query.get("appid")) || !secret.equals(query.get("secret"))) {
                send(exchange, "application/json", error(40013, "invalid appid or secret"));
                return;
            }
            String token = IdUtil.simpleUUID();
            // Tokens are kept forever despite the expires_in of 7200, unlike WeChat's, which
            // lapse.
            tokens.add(token);
            send(exchange, "application/json",
                JSONUtil.createObj().set("access_token", token).set("expires_in", 7200).toString().getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/cgi-bin/media/get", exchange -> {
            Map<String, String> query = query(exchange);
            Path file = mediaFolder.resolve(String.valueOf(query.get("media_id"))).normalize();
            if (!tokens.contains(query.get("access_token"))) {
                send(exchange, "application/json", error(40001, "invalid credential, access_token is invalid"));
            } else if (!file.startsWith(mediaFolder) || !Files.isRegularFile(file)) {
                send(exchange, "application/json", error(40007, "invalid media_id"));
            } else {
                // Every file is sent as image/jpeg, whatever its real type, unlike WeChat, which
                // sends the media's own type.
                send(exchange, "image/jpeg", Files.readAllBytes(file));
            }
        });
        server.start();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    static Map<String, String> query(HttpExchange exchange) {
        return HttpUtil.decodeParamMap(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
    }

    private static byte[] error(int code, String message) {
        return JSONUtil.createObj().set("errcode", code).set("errmsg", message).toString().getBytes(StandardCharsets.UTF_8);
    }

    static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
