/*
 * Integration tests that render pages through the running host and call the plugin's API, checking
 * restricted reading and password access per visitor session. Each test fills the settings cache
 * with TestHost.settings, stores content with TestHost.post and renders with a SESSION cookie. API
 * calls that must succeed go through router(), which bypasses the host's filters. The last test
 * shows that through server() those routes answer 401, while rendering always goes through
 * server().
 */
package site.melvitro.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.melvitro.tools.TestHost.HOST;
import static site.melvitro.tools.TestHost.router;
import static site.melvitro.tools.TestHost.server;
import static site.melvitro.tools.TestHost.settings;
import static site.melvitro.tools.ToolsEndpointTest.API;
import static site.melvitro.tools.ToolsEndpointTest.get;

import java.util.Map;

import org.junit.jupiter.api.Test;

import run.halo.app.core.extension.content.SinglePage;
import run.halo.app.core.extension.content.Snapshot;
import run.halo.app.extension.Ref;

import site.melvitro.tools.config.PasswordAccessConfig;

/**
 * Rendering through the host: the content handlers, the unlocks they read and the filters in front
 * of the routes.
 */
class ContentHandlerTest {

    /**
     * Marks where restricted reading starts in a post's HTML. The output never contains the marker
     * itself, so an unlocked post shows the parts on either side joined directly.
     */
    static final String MARKER = "<restrict-read-html></restrict-read-html>";

    /**
     * Renders a path through the host's filters with the given SESSION cookie, and fails unless
     * the status is 200. Unlocks are tied to this cookie, so different values act as different
     * visitors.
     */
    static String render(String path, String session) {
        return server().get().uri(path).cookie("SESSION", session).exchange()
            .expectStatus().isOk().expectBody(String.class).returnResult().getResponseBody();
    }

    @Test
    void verificationCodeUnlocksARestrictedPostForOneVisitor() {
        settings("password_access", "postPasswordAccessEnable", "true");
        TestHost.post("restricted", "<p>open</p>" + MARKER + "<p>hidden</p>", true, Map.of("restrictReadEnable", "true"));
        // The create call returns the new code in data; no post or session is sent with it.
        String code = get(router().get().uri(API + "verificationCode/create")).getStr("data");
        assertEquals("验证码不能为空！", get(router().get().uri(API + "verificationCode/check?code=")).getStr("msg"));
        assertEquals("校验验证码失败，请重新获取验证码！", get(router().get().uri(API + "verificationCode/check?code=WRONG")).getStr("msg"));
        // The Post-Id header and the SESSION cookie tie this successful check to the post
        // "restricted" and to visitor-a.
        assertEquals("校验验证码成功！", get(router().get().uri(API + "verificationCode/check?code=" + code)
            .header("Post-Id", "restricted").cookie("SESSION", "visitor-a")).getStr("msg"));
        // A second check with the same code, this time without a post or session, is refused.
        assertEquals("校验验证码失败，请重新获取验证码！", get(router().get().uri(API + "verificationCode/check?code=" + code)).getStr("msg"));

        // visitor-a now gets the whole post with the marker dropped, while visitor-b still gets
        // the cut version.
        assertEquals("<p>open</p><p>hidden</p>", render("/archives/restricted", "visitor-a"));
        String other = render("/archives/restricted", "visitor-b");
        // For a locked visitor the content before the marker is kept and followed by the
        // restriction block. The block calls requestCheckVerificationCode with the post name and
        // the wechat authToken setting, which is empty here, and loads the template CSS and the
        // script with the plugin version as a query parameter.
        assertTrue(other.startsWith("<p>open</p> <!-- restrictRead start -->"), other);
        assertFalse(other.contains("<p>hidden</p>"));
        assertTrue(other.contains("requestCheckVerificationCode('restricted', '')"), other);
        assertTrue(other.contains("/plugins/PluginTools/assets/static/restrict_read/restrictReadTplOne.css?version=1.0.0"), other);
        assertTrue(other.contains("/plugins/PluginTools/assets/static/restrict_read/restrictRead.js?version=1.0.0"), other);
    }

    @Test
    void restrictReadFollowsTheAnnotationEditorAndSettings() {
        // Template 0 selects the custom HTML from settings, and ${postId} is replaced by the post
        // name.
        settings("password_access", "postPasswordAccessEnable", "true",
            "verification_code", "restrictReadHtmlTpl", "0", "verification_code", "restrictReadHtmlCustomTpl", "\"<form>${postId}</form>\"");
        // With the markdown preferred-editor annotation, the marker is the inline code
        // <code>restrict-read-html</code> rather than the element, and it still cuts the post.
        TestHost.post("markdown", "<p>a</p><code>restrict-read-html</code><p>b</p>", true,
            Map.of("restrictReadEnable", "true", "content.halo.run/preferred-editor", "markdown"));
        String cut = render("/archives/markdown", "s");
        assertTrue(cut.startsWith("<p>a</p>") && cut.contains("<form>markdown</form>") && !cut.contains("<p>b</p>"), cut);

        // With restrictReadEnable set to false the post is not cut, but the marker is still
        // removed from the output.
        TestHost.post("unmarked", "<p>a</p>" + MARKER + "<p>b</p>", true, Map.of("restrictReadEnable", "false"));
        assertEquals("<p>a</p><p>b</p>", render("/archives/unmarked", "s"));
        TestHost.post("switched-off", "<p>a</p>" + MARKER + "<p>b</p>", true, Map.of("restrictReadEnable", "true"));
        // Calling settings() with no arguments restores the defaults, and under them the annotated
        // post is expected to render whole.
        settings();
        assertEquals("<p>a</p><p>b</p>", render("/archives/switched-off", "s"));
    }

    @Test
    void passwordPostShowsTheFormUntilTheVisitorGivesThePassword() {
        // The wechat authToken setting shows up as the second argument of the form's check call,
        // 'tok' here.
        settings("password_access", "postPasswordAccessEnable", "true", "wechat", "authToken", "\"tok\"");
        // Setting restrictReadEnable to "password" replaces the whole post with a password form.
        // The expected password comes from the passwordAccessPassword annotation.
        TestHost.post("pw-post", "<p>private</p>", true, Map.of("restrictReadEnable", "password", "passwordAccessPassword", "pw"));
        String form = render("/archives/pw-post", "visitor-c");
        assertFalse(form.contains("private"));
        assertTrue(form.contains("requestCheckPostVisitPassword('pw-post', 'tok')"), form);
        // The form script also reads the password from a URL parameter, which is named password by
        // default; the page test below renames it through passwordAccessUrlParam.
        assertTrue(form.contains("getUrlParam('password')"), form);
        assertEquals("密码正确！", get(router().get().uri(API + "visitPassword/checkPost?password=pw")
            .header("Post-Id", "pw-post").cookie("SESSION", "visitor-c")).getStr("msg"));
        assertEquals("<p>private</p>", render("/archives/pw-post", "visitor-c"));
        // The unlock holds for one session only, so visitor-d still gets the form.
        assertTrue(render("/archives/pw-post", "visitor-d").contains("requestCheckPostVisitPassword"));
    }

    @Test
    void passwordPageStaysWholeWhileUnlicensedAndTheFormIsBuilt() {
        settings("password_access", "pagePasswordAccessEnable", "true");
        // The single page and its snapshot are built by hand because TestHost.post makes only
        // posts; the page uses page-snapshot as both head and base.
        Snapshot snapshot = new Snapshot();
        snapshot.setMetadata(TestHost.metadata("page-snapshot", Map.of(Snapshot.KEEP_RAW_ANNO, "true")));
        snapshot.setSpec(new Snapshot.SnapShotSpec());
        snapshot.getSpec().setSubjectRef(Ref.of("members", SinglePage.GVK));
        snapshot.getSpec().setRawPatch("<p>members</p>");
        snapshot.getSpec().setContentPatch("<p>members</p>");
        HOST.client.create(snapshot);
        SinglePage page = new SinglePage();
        page.setMetadata(TestHost.metadata("members", Map.of("passwordAccessEnable", "true", "passwordAccessPassword", "pw")));
        page.setSpec(new SinglePage.SinglePageSpec());
        page.getSpec().setHeadSnapshot("page-snapshot");
        page.getSpec().setBaseSnapshot("page-snapshot");
        HOST.client.create(page);
        // Even with page password access on and a password on the page, the test expects the full
        // content rather than the form.
        assertEquals("<p>members</p>", render("/pages/members", "visitor-e"));

        // From here the test calls the template builder directly. Template 1 is the built-in form,
        // using the configured URL parameter name and the given prompt HTML.
        PasswordAccessConfig config = new PasswordAccessConfig().setPagePasswordAccessTpl(1).setPasswordAccessUrlParam("pwd");
        String html = PasswordAccessHtmlTpl.getHtmlTpl("page", "members", "tok", "1.0.0", "<p>请输入</p>", config);
        assertTrue(html.contains("onclick=\"requestCheckPageVisitPassword('members', 'tok')\""), html);
        assertTrue(html.contains("getUrlParam('pwd')") && html.contains("<p>请输入</p>"), html);
        assertTrue(html.contains("password_access/passwordAccess.js?version=1.0.0"), html);
        // Template 0 switches to the custom HTML with ${authToken} filled in and no built-in
        // container, and a null prompt is accepted.
        config.setPagePasswordAccessTpl(0).setPasswordAccessCustomHtml("<div>${authToken}</div>");
        html = PasswordAccessHtmlTpl.getHtmlTpl("page", "members", "tok", "1.0.0", null, config);
        assertTrue(html.contains("<div>tok</div>") && !html.contains("password-access-container"), html);
    }

    @Test
    void filtersGuardTheRoutesWhileUnlicensed() {
        // Through the host, each of these API routes, the POST to wechat/mp and the /tools/ path
        // outside the API prefix are expected to answer 401.
        for (String path : new String[] {"verificationCode/create", "visitPassword/checkPage?password=pw",
            "visitPassword/checkPost?password=pw", "image/proxy?url=x", "finalRedirectUrl?url=x"}) {
            server().get().uri(API + path).exchange().expectStatus().isUnauthorized();
        }
        server().post().uri(API + "wechat/mp").exchange().expectStatus().isUnauthorized();
        server().get().uri("/tools/verificationCode/create").exchange().expectStatus().isUnauthorized();
        // pluginAuth/hasAuth, GET wechat/oa and the static scripts stay reachable; each script is
        // recognised by a function signature it contains.
        server().get().uri(API + "pluginAuth/hasAuth").exchange().expectStatus().isOk();
        server().get().uri(API + "wechat/oa").exchange().expectStatus().isOk();
        assertTrue(render("/plugins/PluginTools/assets/static/restrict_read/restrictRead.js", "s")
            .contains("function requestCheckVerificationCode(postId, authToken)"));
        assertTrue(render("/plugins/PluginTools/assets/static/password_access/passwordAccess.js", "s")
            .contains("function requestCheckPageVisitPassword(pageId, authToken)"));
    }
}
