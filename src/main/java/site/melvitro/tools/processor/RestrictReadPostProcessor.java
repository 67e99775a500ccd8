/*
 * Rewrites a post's body per viewer session according to its restrictReadEnable annotation, when
 * post password access is switched on in config. With "true" the text is cut at a restrict-read
 * marker and a verification block with its script is appended; with "password" the whole body
 * becomes a password-entry page; otherwise only the marker is removed. checkPostVerification reads
 * unlock state from PluginCacheManager by session and post name, and a verified session takes the
 * marker-removal path. formatScript builds the verification block by placeholder substitution.
 */
package site.melvitro.tools.processor;

import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;

import java.util.Properties;

import lombok.RequiredArgsConstructor;

import org.pf4j.PluginWrapper;
import org.springframework.stereotype.Component;
import org.springframework.util.PropertyPlaceholderHelper;

import reactor.core.publisher.Mono;

import run.halo.app.theme.ReactivePostContentHandler;

import site.melvitro.tools.PasswordAccessHtmlTpl;
import site.melvitro.tools.RestrictReadHtmlTpl;
import site.melvitro.tools.config.PasswordAccessConfig;
import site.melvitro.tools.config.VerificationCodeConfig;
import site.melvitro.tools.config.WechatConfig;
import site.melvitro.tools.utils.CommonUtil;
import site.melvitro.tools.utils.PluginCacheManager;

@Component
@RequiredArgsConstructor
public class RestrictReadPostProcessor implements ReactivePostContentHandler {

    /**
     * Uses ${ and } as delimiters; with this constructor unresolvable placeholders are left in the
     * text instead of raising an error.
     */
    PropertyPlaceholderHelper placeholderHelper = new PropertyPlaceholderHelper("${", "}");

    private final PluginWrapper pluginWrapper;

    private final PluginCacheManager pluginCacheManager;

    /**
     * Holds its own ${version} placeholder, which the helper resolves recursively when it
     * substitutes customJs.
     */
    private final static String RESTRICT_READ_JS = "<script src=\"/plugins/PluginTools/assets/static/restrict_read/restrictRead.js?version=${version}\"></script>\n";

    /**
     * 根据文章的限制阅读设置，截断内容并追加验证脚本、替换为密码访问页，或移除限制阅读标记
     */
    @Override
    public Mono<PostContentContext> handle(PostContentContext postContent) {

      // When no session id is emitted, the switchIfEmpty below returns the post untouched, so the
      // marker stays in place in that case.
      return CommonUtil.getCurrentSession().flatMap(sessionId -> {
        PasswordAccessConfig passwordAccessConfig = pluginCacheManager.getConfig(PasswordAccessConfig.class);
        boolean checkPostVerification = checkPostVerification(postContent, sessionId);
        // Both annotation reads guard against a null or empty annotations map.
        String restrictReadEnable = ObjectUtil.isNotEmpty(postContent.getPost().getMetadata().getAnnotations())?postContent.getPost().getMetadata().getAnnotations().get("restrictReadEnable"):null;
        String editor = ObjectUtil.isNotEmpty(postContent.getPost().getMetadata().getAnnotations())?postContent.getPost().getMetadata().getAnnotations().get("content.halo.run/preferred-editor"):null;
        String restrictContentRaw = "";
        String restrictContentHtml = "";
        // Restrict mode "true": for a post named "p1" not yet verified in this session, the
        // visible part ends at the marker and the verification block is appended.
        if(passwordAccessConfig.isPostPasswordAccessEnable() && restrictReadEnable!=null && restrictReadEnable.equals("true") && !checkPostVerification) {
          String script = formatScript(postContent.getPost().getMetadata().getName());
          if(ObjectUtil.isEmpty(editor) || editor.equals("default")){
            // subBefore with false cuts at the first marker; if the marker is absent the whole
            // text is kept and the block is still appended.
            restrictContentRaw = StrUtil.subBefore(postContent.getRaw(),"<restrict-read-html></restrict-read-html>",false);
            restrictContentHtml = StrUtil.subBefore(postContent.getContent(),"<restrict-read-html></restrict-read-html>",false);
          }else{
            // Other editors carry the marker as inline code: backticks in the raw source and a
            // code element in the rendered HTML.
            restrictContentRaw = StrUtil.subBefore(postContent.getRaw(),"`restrict-read-html`",false);
            restrictContentHtml = StrUtil.subBefore(postContent.getContent(),"<code>restrict-read-html</code>",false);
          }
          // Raw is truncated too, so the hidden part is absent from both forms handed back.
          postContent.setRaw(restrictContentRaw);
          postContent.setContent(restrictContentHtml+script);
        }else if(passwordAccessConfig.isPostPasswordAccessEnable() && restrictReadEnable!=null && restrictReadEnable.equals("password") && !checkPostVerification) {
          WechatConfig wechatConfig = pluginCacheManager.getConfig(WechatConfig.class);
          String passwordAccessDiyHtml = ObjectUtil.isNotEmpty(postContent.getPost().getMetadata().getAnnotations()) ? postContent.getPost().getMetadata().getAnnotations().get("passwordAccessDiyHtml") : null;
          String htmlTpl = PasswordAccessHtmlTpl.getHtmlTpl("post", postContent.getPost().getMetadata().getName(), wechatConfig.getAuthToken(), pluginWrapper.getDescriptor().getVersion(),passwordAccessDiyHtml,passwordAccessConfig);
          postContent.setRaw(htmlTpl);
          postContent.setContent(htmlTpl);
        }else {
          if(ObjectUtil.isEmpty(editor) || editor.equals("default")){
            restrictContentRaw = StrUtil.removeAll(postContent.getRaw(),"<restrict-read-html></restrict-read-html>");
            restrictContentHtml = StrUtil.removeAll(postContent.getContent(),"<restrict-read-html></restrict-read-html>");
          }else{
            restrictContentRaw = StrUtil.removeAll(postContent.getRaw(),"`restrict-read-html`");
            restrictContentHtml = StrUtil.removeAll(postContent.getContent(),"<code>restrict-read-html</code>");
          }
          postContent.setRaw(restrictContentRaw);
          postContent.setContent(restrictContentHtml);
        }
        return Mono.just(postContent);
      }).switchIfEmpty(Mono.defer(() -> Mono.just(postContent)));
    }

    /**
     * Fills a wrapper template whose placeholders come from config, the post name and the plugin
     * version.
     */
    private String formatScript(String postId) {
      VerificationCodeConfig verificationCodeConfig = pluginCacheManager.getConfig(VerificationCodeConfig.class);
      WechatConfig wechatConfig = pluginCacheManager.getConfig(WechatConfig.class);
      Properties props = new Properties();
      props.put("version",pluginWrapper.getDescriptor().getVersion());
      props.put("customCss",verificationCodeConfig.getRestrictReadCustomCss());
      props.put("customJs",RESTRICT_READ_JS);
      props.put("postId",postId);
      props.put("picUrl",verificationCodeConfig.getPicUrl());
      props.put("authToken",wechatConfig.getAuthToken());
      String htmlScript = " <!-- restrictRead start -->\n"+
          "  ${customCss}\n"+
          "  ${restrictReadHtmlTpl}\n"+
          "  ${customJs}\n"+
          "<!-- restrictRead end -->\n";
      String restrictReadHtmlTpl = RestrictReadHtmlTpl.getRestrictReadHtmlTpl(verificationCodeConfig.getRestrictReadHtmlTpl());
      // The chosen template is spliced in with a plain replace first, so any placeholders it
      // contains are resolved by the single pass at the end together with the wrapper's.
      htmlScript = htmlScript.replace("${restrictReadHtmlTpl}", restrictReadHtmlTpl);
      // Template number 0 gets the configured custom template as customTpl; for other numbers that
      // property is unset and a ${customTpl} would stay literal.
      if(verificationCodeConfig.getRestrictReadHtmlTpl()==0){
        props.put("customTpl",verificationCodeConfig.getRestrictReadHtmlCustomTpl());
      }
      return placeholderHelper.replacePlaceholders(htmlScript,props);
    }

    /**
     * 判断是否已经校验过密码或者验证码
     * @param postContent 文章内容
     * @param currentSession 当前session
     * @return true 已经校验过密码
     */
    private boolean checkPostVerification(PostContentContext postContent, String currentSession) {
      // A missing annotation or "false" counts as verified, so handle falls to the marker-removal
      // branch.
      String restrictReadEnable = ObjectUtil.isNotEmpty(postContent.getPost().getMetadata().getAnnotations())?postContent.getPost().getMetadata().getAnnotations().get("restrictReadEnable"):null;
      if (restrictReadEnable==null || restrictReadEnable.equals("false")) {
        return true;
      }
      if(ObjectUtil.isNotEmpty(currentSession)){
        String postId = postContent.getPost().getMetadata().getName();
        // Verification-code unlocks use "abc_p1" for session "abc" and post "p1"; password mode
        // uses "password_access_abc_p1", the same scheme as the page processor.
        String key = currentSession+"_"+postId;
        if(restrictReadEnable.equals("password")){
          key = "password_access_"+currentSession+"_"+postId;
        }
        // Any non-empty cached value marks the session as verified.
        String hasCheckVerificationCode = pluginCacheManager.get(key);
        if(ObjectUtil.isNotEmpty(hasCheckVerificationCode)){
          return true;
        }
        return false;
      }
      // No session id means unverified.
      return false;
    }

}
