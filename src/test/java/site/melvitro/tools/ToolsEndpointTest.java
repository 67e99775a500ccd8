/*
 * Drives the plugin's HTTP routes under API through TestHost's router, with a local image server
 * started once for the class. The image server answers /rN with a chain of N redirects ending at
 * /cat.png, /moved with a relative Location, other /moved paths with a redirect lacking one,
 * /plain with CAT and no content type, and any other path with CAT as image/png. Tests set plugin
 * settings through TestHost.settings before calling a route, and each bare settings() call is
 * followed by checks that expect the feature off or unconfigured. Most JSON routes are read
 * through get, so their refusals appear as msg texts under status 200.
 */
package site.melvitro.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.melvitro.tools.TestHost.HOST;
import static site.melvitro.tools.TestHost.router;
import static site.melvitro.tools.TestHost.settings;

import cn.hutool.crypto.digest.MD5;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.reactive.server.WebTestClient;

import run.halo.app.core.extension.content.SinglePage;

import site.melvitro.tools.entity.Link;
import site.melvitro.tools.entity.Moment;

/**
 * The plugin's routes, called behind the licence check.
 */
class ToolsEndpointTest {

    /**
     * Route prefix shared with WechatOATest, which imports it; endpoint names are appended
     * directly, as in API + "image/proxy".
     */
    static final String API = "/apis/tools.melvitro.site/v1alpha1/";

    /**
     * Bytes every image path serves, so proxy responses can be compared with assertArrayEquals.
     */
    static final byte[] CAT = {1, 2, 3};

    static HttpServer images;

    static String imageUrl;

    @BeforeAll
    static void imageServer() throws Exception {
        // Port 0 lets the system pick a free port and backlog 0 means the system default, so no
        // fixed port is needed.
        images = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        imageUrl = "http://localhost:" + images.getAddress().getPort();
        images.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Redirect chain: /r2 sends to /r1, which sends to /cat.png, so /rN takes N hops
            // before the image.
            if (path.startsWith("/r")) {
                // The text after /r must be a number; /r7 gives 7.
                int hop = Integer.parseInt(path.substring(2));
                exchange.getResponseHeaders().set("Location", imageUrl + (hop > 1 ? "/r" + (hop - 1) : "/cat.png"));
                // Length -1 sends the status with no body, as a 302 needs none.
                exchange.sendResponseHeaders(302, -1);
            } else if (path.startsWith("/moved")) {
                // Only the exact path /moved gets a Location, and a relative one; /moved-nowhere
                // falls into this branch too and redirects without any Location.
                if (path.equals("/moved")) {
                    exchange.getResponseHeaders().set("Location", "/cat.png");
                }
                exchange.sendResponseHeaders(302, -1);
            } else if (path.equals("/plain")) {
                exchange.sendResponseHeaders(200, CAT.length);
                exchange.getResponseBody().write(CAT);
            } else {
                // Covers /cat.png, the end of every redirect chain, and any other path.
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, CAT.length);
                exchange.getResponseBody().write(CAT);
            }
            // Closing completes the exchange once each branch has written its headers and any
            // body.
            exchange.close();
        });
        images.start();
    }

    @AfterAll
    static void stopImages() {
        // Delay 0 stops the server at once instead of waiting for open exchanges.
        images.stop(0);
    }

    /**
     * Asserts HTTP 200 and returns the JSON body; most routes here report their own errors in the
     * body's msg and code while still answering 200.
     */
    static JSONObject get(WebTestClient.RequestHeadersSpec<?> request) {
        return body(request.exchange().expectStatus().isOk());
    }

    static JSONObject body(WebTestClient.ResponseSpec response) {
        // Parses any response, whatever its status, so tests can read msg from a 400 as well.
        return JSONUtil.parseObj(new String(response.expectBody().returnResult().getResponseBody()));
    }

    @Test
    void finalRedirectUrlFollowsRedirects() {
        // /r2 takes two hops, /r1 then /cat.png, and the route answers the last address as plain
        // text rather than JSON.
        router().get().uri(API + "finalRedirectUrl?url=" + imageUrl + "/r2").exchange()
            .expectStatus().isOk().expectBody(String.class).isEqualTo(imageUrl + "/cat.png");
        // An empty url is refused with 400.
        router().get().uri(API + "finalRedirectUrl?url=").exchange().expectStatus().isBadRequest();
        // A seven-hop chain ends in 400, unlike the two-hop chain above.
        router().get().uri(API + "finalRedirectUrl?url=" + imageUrl + "/r7").exchange().expectStatus().isBadRequest();
        // a relative Location is resolved against the current address; a redirect without one fails
        router().get().uri(API + "finalRedirectUrl?url=" + imageUrl + "/moved").exchange()
            .expectStatus().isOk().expectBody(String.class).isEqualTo(imageUrl + "/cat.png");
        router().get().uri(API + "finalRedirectUrl?url=" + imageUrl + "/moved-nowhere").exchange().expectStatus().isBadRequest();
        // internal addresses are refused unless named in tools.proxy.allowed-hosts (the tests allow localhost)
        router().get().uri(API + "finalRedirectUrl?url=" + imageUrl.replace("localhost", "127.0.0.1") + "/cat.png").exchange()
            .expectStatus().isBadRequest();
    }

    @Test
    void imageProxyReturnsTheImage() {
        // One redirect to /cat.png; the proxy passes the image bytes and their image/png type
        // through.
        byte[] body = router().get().uri(API + "image/proxy?url=" + imageUrl + "/r1").exchange()
            .expectStatus().isOk().expectHeader().contentType(MediaType.IMAGE_PNG)
            .expectBody().returnResult().getResponseBody();
        assertArrayEquals(CAT, body);
        // an image served without a content type still comes through
        assertArrayEquals(CAT, router().get().uri(API + "image/proxy?url=" + imageUrl + "/plain").exchange()
            .expectStatus().isOk().expectBody().returnResult().getResponseBody());
        // The same server addressed by its IP is refused by the proxy too, as it is by
        // finalRedirectUrl.
        router().get().uri(API + "image/proxy?url=" + imageUrl.replace("localhost", "127.0.0.1") + "/cat.png").exchange()
            .expectStatus().isBadRequest();
    }

    @Test
    void imageRandomProxiesAnApiOfTheType() {
        // Each settings triple is group, key and a JSON value; the list maps a type to its API
        // addresses, and only the cat entry, reached through one redirect, serves type=cat.
        settings("image_random", "imageRandomEnable", "true",
            "image_random", "imageRandomApis", "[{\"imageRandomType\":\"dog\",\"apiUrlList\":[{\"apiUrl\":\"http://localhost:1/none\"}]},"
                + "{\"imageRandomType\":\"cat\",\"apiUrlList\":[{\"apiUrl\":\"" + imageUrl + "/r1\"}]}]");
        assertArrayEquals(CAT, router().get().uri(API + "image/random?type=cat").exchange()
            .expectStatus().isOk().expectBody().returnResult().getResponseBody());
        // A type with no entry in imageRandomApis gives 400.
        router().get().uri(API + "image/random?type=bird").exchange().expectStatus().isBadRequest();
        settings();
        // With settings cleared the feature is off and the same request gives 403.
        router().get().uri(API + "image/random?type=cat").exchange().expectStatus().isForbidden();
    }

    @Test
    void verificationCodeHasTheConfiguredLengthAndAlphabet() {
        // length is a JSON number and type a quoted JSON string; ALPHABET yields upper-case
        // letters only and NUMBERS digits only, as the two patterns check.
        settings("verification_code", "length", "8", "verification_code", "type", "\"ALPHABET\"");
        JSONObject result = get(router().get().uri(API + "verificationCode/create"));
        // Code 200 in the body marks success; the generated code sits in data.
        assertEquals(200, result.getInt("code"));
        assertTrue(result.getStr("data").matches("[A-Z]{8}"), result.toString());
        settings("verification_code", "length", "5", "verification_code", "type", "\"NUMBERS\"");
        assertTrue(get(router().get().uri(API + "verificationCode/create")).getStr("data").matches("[0-9]{5}"));
    }

    @Test
    void visitPasswordChecksThePageAndPostPassword() {
        // A single page named about whose metadata carries passwordAccessPassword=secret, which
        // the route compares with the password parameter.
        SinglePage page = new SinglePage();
        page.setMetadata(TestHost.metadata("about", Map.of("passwordAccessPassword", "secret")));
        page.setSpec(new SinglePage.SinglePageSpec());
        // Stored straight into the test host's extension store, so checkPage finds it by the
        // Page-Id header.
        HOST.client.create(page);
        // Page-Id holds the page name: a match, a wrong password, a missing header, an unknown
        // page and a missing password each give their own msg, all with status 200.
        assertEquals("密码正确！", get(router().get().uri(API + "visitPassword/checkPage?password=secret").header("Page-Id", "about")).getStr("msg"));
        assertEquals("密码错误！", get(router().get().uri(API + "visitPassword/checkPage?password=guess").header("Page-Id", "about")).getStr("msg"));
        assertEquals("请求参数异常！", get(router().get().uri(API + "visitPassword/checkPage?password=secret")).getStr("msg"));
        assertEquals("页面不存在！", get(router().get().uri(API + "visitPassword/checkPage?password=secret").header("Page-Id", "none")).getStr("msg"));
        assertEquals("密码不能为空！", get(router().get().uri(API + "visitPassword/checkPage").header("Page-Id", "about")).getStr("msg"));

        // A post named locked with password open, checked through the Post-Id header in the same
        // way as pages.
        TestHost.post("locked", "<p>locked</p>", true, Map.of("passwordAccessPassword", "open"));
        assertEquals("密码正确！", get(router().get().uri(API + "visitPassword/checkPost?password=open").header("Post-Id", "locked")).getStr("msg"));
        assertEquals("密码错误！", get(router().get().uri(API + "visitPassword/checkPost?password=shut").header("Post-Id", "locked")).getStr("msg"));
        assertEquals("请求参数异常！", get(router().get().uri(API + "visitPassword/checkPost?password=open")).getStr("msg"));
        assertEquals("文章不存在！", get(router().get().uri(API + "visitPassword/checkPost?password=open").header("Post-Id", "none")).getStr("msg"));
    }

    @Test
    void wechatMiniProgramPublishesLinksAndMoments() {
        // Token tok enables the mini-program route; new links go into the group friends.
        settings("wechat", "authToken", "\"tok\"", "wechat", "linkConfig.defaultLinkGroupName", "\"friends\"");
        String link = "{\"url\":\"https://mp.example.org/home\",\"displayName\":\"MP\",\"logo\":\"https://mp.example.org/logo.png\"}";
        // The publishType header chooses what the JSON body is stored as: link or moment.
        assertEquals("友链提交成功！", get(router().post().uri(API + "wechat/mp").header("publishType", "link")
            .contentType(MediaType.APPLICATION_JSON).bodyValue(link)).getStr("msg"));
        // The link is stored under the 16-character MD5 hex of its host, mp.example.org, so a
        // second link on the same host would get the same name.
        Link stored = HOST.client.fetch(Link.class, MD5.create().digestHex16("mp.example.org")).orElseThrow();
        assertEquals("friends", stored.getSpec().getGroupName());
        // A url without a scheme is answered with 400, so body is used instead of get.
        assertEquals("网站地址格式有误！", body(router().post().uri(API + "wechat/mp").header("publishType", "link")
            .contentType(MediaType.APPLICATION_JSON).bodyValue("{\"url\":\"mp.example.org\",\"displayName\":\"MP\"}")
            .exchange().expectStatus().isBadRequest()).getStr("msg"));

        // Count taken first so the check after the post proves exactly one moment was added.
        long moments = HOST.client.list(Moment.class, null, null).size();
        assertEquals("瞬间提交成功！", get(router().post().uri(API + "wechat/mp").header("publishType", "moment")
            .contentType(MediaType.APPLICATION_JSON).bodyValue("{\"content\":{\"raw\":\"hi\",\"html\":\"<p>hi</p>\"}}")).getStr("msg"));
        assertEquals(moments + 1, HOST.client.list(Moment.class, null, null).size());
        // Found by its raw text; the route sets the owner to admin and a release time.
        Moment moment = HOST.client.list(Moment.class, m -> "hi".equals(m.getSpec().getContent().getRaw()), null).get(0);
        assertEquals("admin", moment.getSpec().getOwner());
        assertNotNull(moment.getSpec().getReleaseTime());

        // A publishType other than link or moment gets an error msg with status 200, even with no
        // body.
        assertEquals("发布类型错误！", get(router().post().uri(API + "wechat/mp").header("publishType", "post")).getStr("msg"));
        settings();
        // With settings cleared there is no token, and a link request without a body gets the
        // configure-token msg.
        assertEquals("请先配置认证token", get(router().post().uri(API + "wechat/mp").header("publishType", "link")).getStr("msg"));
    }

    @Test
    void pluginAuthAnswersWithoutTheLicenceServer() {
        // Every pluginAuth route answers 200 here; without a registered user they report
        // unauthorised, failed or missing-user texts, and checkVersion reports the current version
        // as the latest.
        assertEquals("未授权！", get(router().get().uri(API + "pluginAuth/hasAuth")).getStr("msg"));
        assertEquals("授权失败！", get(router().get().uri(API + "pluginAuth/authStatus")).getStr("msg"));
        assertEquals("授权失败！", get(router().get().uri(API + "pluginAuth/reAuth")).getStr("msg"));
        assertEquals("用户名不能为空！", get(router().get().uri(API + "pluginAuth/doAuth")).getStr("msg"));
        assertEquals("用户名不存在！", get(router().get().uri(API + "pluginAuth/doAuth?authUser=nobody")).getStr("msg"));
        assertEquals("未查询到注册用户！", get(router().get().uri(API + "pluginAuth/getAuthUser")).getStr("msg"));
        assertEquals("当前版本已是最新版本", get(router().get().uri(API + "pluginAuth/checkVersion")).getStr("msg"));
        assertEquals(HOST.url.substring("http://".length()), get(router().get().uri(API + "pluginAuth/getCurrentDomain")).getStr("data"));
        // hasSubmitted reports success in its body, code 200 with 已提交！.
        JSONObject submitted = get(router().get().uri(API + "pluginAuth/hasSubmitted"));
        assertEquals(200, submitted.getInt("code"));
        assertEquals("已提交！", submitted.getStr("msg"));
    }
}
