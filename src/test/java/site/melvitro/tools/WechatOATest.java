/*
 * Tests the official-account route wechat/oa: a GET checks the server-verification signature, and
 * POSTed XML messages are answered with XML replies or an empty body when nothing handles them.
 * send builds a message with the sender in FromUserName and the given type and extra elements,
 * posts it as text/xml, asserts 200 and returns the reply text; text wraps a text message.
 * Features are turned on through TestHost.settings, and moments need several messages from the
 * configured openid in order: submit, picture, publish.
 */
package site.melvitro.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.melvitro.tools.TestHost.HOST;
import static site.melvitro.tools.TestHost.router;
import static site.melvitro.tools.TestHost.settings;
import static site.melvitro.tools.ToolsEndpointTest.API;

import cn.hutool.core.util.ReUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.digest.MD5;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

import site.melvitro.tools.entity.Link;
import site.melvitro.tools.entity.Moment;

/**
 * The WeChat official account: server verification and the messages it handles.
 */
class WechatOATest {

    /**
     * Sender openid set as momentConfig.openId below; other senders get no reply to moment
     * commands.
     */
    static final String ADMIN = "admin-openid";

    static String send(String from, String type, String inner) {
        // Fields are wrapped in CDATA; CreateTime and ToUserName are fixed for every message.
        String xml = "<xml><ToUserName><![CDATA[gh_site]]></ToUserName><FromUserName><![CDATA[" + from
            + "]]></FromUserName><CreateTime>1700000000</CreateTime><MsgType><![CDATA[" + type + "]]></MsgType>" + inner + "</xml>";
        // Every message must get 200; a message the route does not handle comes back as an empty
        // string.
        return router().post().uri(API + "wechat/oa").contentType(MediaType.TEXT_XML).bodyValue(xml).exchange()
            .expectStatus().isOk().expectBody(String.class).returnResult().getResponseBody();
    }

    static String text(String from, String content) {
        return send(from, "text", "<Content><![CDATA[" + content + "]]></Content>");
    }

    @Test
    void serverVerificationChecksTheSignature() {
        // WeChat's signature: sort token, timestamp and nonce, join them and take the SHA-1 hex;
        // sorted they read 1700000000, nonce, tok, giving 1700000000noncetok.
        String[] parts = {"tok", "1700000000", "nonce"};
        Arrays.sort(parts);
        String signature = SecureUtil.sha1(String.join("", parts));
        String query = API + "wechat/oa?timestamp=1700000000&nonce=nonce&echostr=hello&signature=";
        settings("wechat", "authToken", "\"tok\"");
        // A matching signature echoes echostr, hello, as plain text.
        router().get().uri(query + signature).exchange().expectBody(String.class).isEqualTo("hello");
        router().get().uri(query + "bad").exchange().expectBody(String.class).isEqualTo("验证失败！");
        settings();
        // Without a token the route cannot check and says so even for a correct signature.
        router().get().uri(query + signature).exchange().expectBody(String.class).isEqualTo("请先配置认证token");
    }

    @Test
    void submitLinkStoresALink() {
        // Link submission works with settings cleared.
        settings();
        // One field per line after the 提交友链 header, each with a full-width colon and semicolon.
        String message = "提交友链\n友链名称：Blog；\n友链地址：https://blog.example.net/；\n友链图标：https://blog.example.net/logo.png；\n友链描述：好博客；";
        String reply = text("visitor", message);
        assertTrue(reply.contains("<ToUserName><![CDATA[visitor]]></ToUserName>") && reply.contains("友链提交成功！"), reply);
        // Stored under the 16-character MD5 hex of the host blog.example.net.
        Link link = HOST.client.fetch(Link.class, MD5.create().digestHex16("blog.example.net")).orElseThrow();
        assertEquals("Blog", link.getSpec().getDisplayName());
        assertEquals("好博客", link.getSpec().getDescription());
        // The same message again finds that name taken and reports the link exists.
        assertTrue(text("visitor", message).contains("链接已存在！"));
        // Missing address, icon and description fields give a format error.
        assertTrue(text("visitor", "提交友链\n友链名称：Blog；").contains("提交格式有误！"));
    }

    @Test
    void submitImageAndPublishMakeAMoment() throws Exception {
        // WeChat refuses the secret: no token, so the image message fails instead of storing the error reply
        settings("wechat", "momentConfig.openId", "\"" + ADMIN + "\"",
            "wechat", "wechatAppId", "\"wx-stub-app\"", "wechat", "wechatAppSecret", "\"wrong\"");
        // Built by hand because send expects 200, while this request must end in a 5xx.
        router().post().uri(API + "wechat/oa").contentType(MediaType.TEXT_XML).bodyValue("<xml><FromUserName><![CDATA[" + ADMIN
            + "]]></FromUserName><MsgType><![CDATA[image]]></MsgType><MediaId><![CDATA[m1.jpg]]></MediaId></xml>").exchange()
            .expectStatus().is5xxServerError();
        settings("wechat", "momentConfig.openId", "\"" + ADMIN + "\"",
            "wechat", "wechatAppId", "\"wx-stub-app\"", "wechat", "wechatAppSecret", "\"wx-stub-secret\"");
        byte[] picture = {9, 8, 7, 6};
        // File named by the MediaId; the picture stored with the moment must match these bytes.
        Files.write(TestHost.MEDIA.resolve("m1.jpg"), picture);
        // A sender other than the configured openid gets no reply at all.
        assertEquals("", text("stranger", "提交瞬间\n内容：偷偷发；"));
        // Order matters, as the pending moment is held between messages from ADMIN: publish finds
        // nothing before a submit, a submit needs content, then a picture is asked for, each
        // picture invites another, and publish stores it.
        assertTrue(text(ADMIN, "发布瞬间").contains("没有找到待发布内容"));
        assertTrue(text(ADMIN, "提交瞬间\n标签：日常；").contains("提交格式有误！"));
        assertTrue(text(ADMIN, "提交瞬间\n内容：今天天气好；\n标签：日常；").contains("请发送配图"));
        assertTrue(send(ADMIN, "image", "<PicUrl><![CDATA[http://x/p.jpg]]></PicUrl><MediaId><![CDATA[m1.jpg]]></MediaId>").contains("是否继续发送配图"));
        assertTrue(text(ADMIN, "发布瞬间").contains("瞬间提交成功！"));

        Moment moment = HOST.client.list(Moment.class, m -> m.getSpec().getContent().getHtml().contains("今天天气好"), null).get(0);
        assertEquals(Moment.MomentVisible.PUBLIC, moment.getSpec().getVisible());
        // The tag becomes a link with ?tag=日常 inside the moment HTML.
        assertTrue(moment.getSpec().getContent().getHtml().contains("?tag=日常"));
        // One picture sent, one PHOTO medium.
        assertEquals(1, moment.getSpec().getContent().getMedium().size());
        Moment.MomentMedia media = moment.getSpec().getContent().getMedium().get(0);
        assertEquals(Moment.MomentMediaType.PHOTO, media.getType());
        // The picture is re-uploaded to the host and served under /upload/; fetching that path
        // returns the original bytes.
        assertTrue(media.getUrl().startsWith(HOST.url + "/upload/"), media.getUrl());
        assertArrayEquals(picture, TestHost.server().get().uri(media.getUrl().substring(HOST.url.length())).exchange()
            .expectStatus().isOk().expectBody().returnResult().getResponseBody());
        // Publishing clears the pending moment, so a second publish finds nothing.
        assertTrue(text(ADMIN, "发布瞬间").contains("没有找到待发布内容"));

        settings();
        // With the openid setting cleared, a submit is answered with the sender's own openid.
        assertTrue(text(ADMIN, "提交瞬间\n内容：你好；").contains("你的openId是：" + ADMIN));
    }

    @Test
    void verificationKeywordRepliesWithACode() {
        settings();
        String reply = text("reader", "验证码");
        // Default text reply: a six-digit code valid for 5 minutes, which the pattern extracts.
        String code = ReUtil.get("您的验证码是：(\\d{6})，有效期 5 分钟。", reply, 1);
        assertTrue(code != null, reply);
        // The code sent by the official account is accepted by the tools route, so both use the
        // same stored codes.
        assertEquals("校验验证码成功！", ToolsEndpointTest.get(router().get().uri(API + "verificationCode/check?code=" + code)).getStr("msg"));

        // NEWS replies as a one-article news message; in the description template YZM is replaced
        // by the code and YXQ by the validity, giving for example 123456，有效期 5 分钟.
        settings("verification_code", "wechatOACode.replyType", "\"NEWS\"", "verification_code", "wechatOACode.description", "\"YZM，有效期 YXQ 分钟\"");
        reply = text("reader", "验证码");
        assertTrue(reply.contains("<MsgType><![CDATA[news]]></MsgType><ArticleCount>1</ArticleCount>"), reply);
        // the title and the description show the same code
        code = ReUtil.get("<Title><!\\[CDATA\\[验证码：(\\d{6})]]></Title>", reply, 1);
        assertTrue(reply.contains("<Description><![CDATA[" + code + "，有效期 5 分钟]]>"), reply);
        // The article's picture is the site address.
        assertTrue(reply.contains("<PicUrl><![CDATA[" + HOST.url + "]]></PicUrl>"), reply);
    }

    @Test
    void keywordsOpenidAndSubscribeReply() {
        settings("wechat_extension", "wechatExtensionEnable", "true",
            "wechat_extension", "wechatKeywordInfos", "[{\"keyword\":\"你好\",\"replyType\":\"TEXT\",\"textContent\":\"你好呀\"},"
                + "{\"keyword\":\"获取\",\"replyType\":\"TEXT\",\"textContent\":\"发送 获取openid 查看\"}]");
        // A keyword reply sends its textContent.
        assertTrue(text("reader", "你好").contains("<Content><![CDATA[你好呀]]></Content>"));
        // 获取openid also contains the keyword 获取, yet the reply is the sender's openid, so that
        // command wins over the keyword list.
        assertTrue(text("reader", "获取openid").contains("<Content><![CDATA[reader]]></Content>"));
        // Text matching no keyword gets an empty reply.
        assertEquals("", text("reader", "随便说说"));
        // Subscribe events are thanked; unsubscribe gets no reply.
        assertTrue(send("reader", "event", "<Event><![CDATA[subscribe]]></Event>").contains("感谢关注！"));
        assertEquals("", send("reader", "event", "<Event><![CDATA[unsubscribe]]></Event>"));
        settings();
        // With the extension off, keywords are ignored.
        assertEquals("", text("reader", "你好"));
    }

    @Test
    void searchFindsPosts() {
        // A post named wechat-search; its title and excerpt, as expected below, are 标题 and 摘要
        // followed by the name.
        TestHost.post("wechat-search", "<p>正文</p>", true, Map.of());
        settings("post_extension", "wechatOAPost.wechatOAPostEnable", "true");
        // 搜索 followed by the query; the TEXT reply links each match's title to /archives/<name>.
        String reply = text("reader", "搜索wechat-search");
        assertTrue(reply.contains("<a href=\"" + HOST.url + "/archives/wechat-search\">标题 wechat-search</a>"), reply);
        // No match gives a fixed text.
        assertTrue(text("reader", "搜索不存在的文章").contains("<Content><![CDATA[没有找到相关文章！]]></Content>"));
        // NEWS replies carry title, excerpt and link as article fields.
        settings("post_extension", "wechatOAPost.wechatOAPostEnable", "true", "post_extension", "wechatOAPost.replyType", "\"NEWS\"");
        reply = text("reader", "搜索wechat-search");
        assertTrue(reply.contains("<Title><![CDATA[标题 wechat-search]]></Title><Description><![CDATA[摘要 wechat-search]]>"), reply);
        assertTrue(reply.contains("<Url><![CDATA[" + HOST.url + "/archives/wechat-search]]></Url>"), reply);
        settings();
        // With search off there is no reply.
        assertEquals("", text("reader", "搜索wechat-search"));
    }
}
