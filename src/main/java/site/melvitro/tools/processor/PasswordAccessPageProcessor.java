/*
 * Swaps a single page's content for a password-entry page until the viewing session has unlocked
 * it. handle gets the session id and asks checkVisitPassword for an unlock entry in
 * PluginCacheManager. It replaces the content only when the global page switch, the page
 * annotation and lywqPluginsUtil.hasAuth() all allow it; otherwise the page passes through
 * unchanged, and as a head processor it adds nothing.
 */
package site.melvitro.tools.processor;

import cn.hutool.core.util.ObjectUtil;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.pf4j.PluginWrapper;
import org.springframework.stereotype.Component;
import org.thymeleaf.context.ITemplateContext;
import org.thymeleaf.model.IModel;
import org.thymeleaf.processor.element.IElementModelStructureHandler;

import reactor.core.publisher.Mono;

import run.halo.app.theme.ReactiveSinglePageContentHandler;
import run.halo.app.theme.dialect.TemplateHeadProcessor;

import site.melvitro.tools.PasswordAccessHtmlTpl;
import site.melvitro.tools.config.PasswordAccessConfig;
import site.melvitro.tools.config.WechatConfig;
import site.melvitro.tools.utils.CommonUtil;
import site.melvitro.tools.utils.LywqPluginsUtil;
import site.melvitro.tools.utils.PluginCacheManager;

/**
 * 密码访问页面处理器
 */
@Component
@Slf4j
@RequiredArgsConstructor
public class PasswordAccessPageProcessor implements ReactiveSinglePageContentHandler, TemplateHeadProcessor {

  private final PluginCacheManager pluginCacheManager;

  private final LywqPluginsUtil lywqPluginsUtil;

  private final PluginWrapper pluginWrapper;

  public static final String TEMPLATE_ID = "_templateId";

  @Override
  public Mono<SinglePageContentContext> handle(SinglePageContentContext singlePageContent) {
    // The decision depends on the viewer's session, so all work runs inside the session Mono and
    // each request is evaluated afresh.
    return CommonUtil.getCurrentSession().flatMap(sessionId->{
      boolean checkVisitPassword = checkVisitPassword(singlePageContent,sessionId);
      PasswordAccessConfig passwordAccessConfig = pluginCacheManager.getConfig(PasswordAccessConfig.class);
      // Annotations can be null or empty, so both lookups fall back to null instead of calling get
      // on a missing map.
      String passwordAccessEnable = ObjectUtil.isNotEmpty(singlePageContent.getSinglePage().getMetadata().getAnnotations()) ? singlePageContent.getSinglePage().getMetadata().getAnnotations().get("passwordAccessEnable") : null;
      String passwordAccessDiyHtml = ObjectUtil.isNotEmpty(singlePageContent.getSinglePage().getMetadata().getAnnotations()) ? singlePageContent.getSinglePage().getMetadata().getAnnotations().get("passwordAccessDiyHtml") : null;
      // Only the exact annotation value "true" enables it.
      boolean passwordAccessPageEnable = "true".equals(passwordAccessEnable);
      boolean checked = lywqPluginsUtil.hasAuth();
      // All four must hold: global switch on, annotation "true", hasAuth true and no cache entry
      // yields the password page; any one failing returns the page unchanged.
      if(passwordAccessConfig.isPagePasswordAccessEnable() && passwordAccessPageEnable && checked && !checkVisitPassword){
        // The page's metadata name identifies it to the template, the same name used in the unlock
        // cache key.
        String script = formatScript(singlePageContent.getSinglePage().getMetadata().getName(),passwordAccessDiyHtml);
        singlePageContent.setContent(script);
        return Mono.just(singlePageContent);
      }
      return Mono.just(singlePageContent);
    });
  }

  /**
   * Builds the replacement HTML from the page name, the WeChat auth token, the plugin version and
   * the page's optional custom HTML.
   */
  private String formatScript(String pageId, String passwordAccessDiyHtml) {
    WechatConfig wechatConfig = pluginCacheManager.getConfig(WechatConfig.class);
    PasswordAccessConfig passwordAccessConfig = pluginCacheManager.getConfig(PasswordAccessConfig.class);
    return PasswordAccessHtmlTpl.getHtmlTpl("page", pageId, wechatConfig.getAuthToken(), pluginWrapper.getDescriptor().getVersion(),passwordAccessDiyHtml,passwordAccessConfig);
  }

  /**
   * Adds nothing to the page head: the empty Mono completes without touching the model.
   */
  @Override
  public Mono<Void> process(ITemplateContext context, IModel model, IElementModelStructureHandler structureHandler) {
    return Mono.empty();
  }

  /**
   * 判断是否已经校验过密码
   * @param singlePageContent 页面内容
   * @param currentSession 当前session
   * @return true 已经校验过密码
   */
  private boolean checkVisitPassword(SinglePageContentContext singlePageContent,String currentSession) {
    // A missing annotation or "false" counts as already verified and skips the cache lookup; any
    // other value, even one handle does not act on, goes on to the cache.
    String passwordAccessEnable = ObjectUtil.isNotEmpty(singlePageContent.getSinglePage().getMetadata().getAnnotations()) ? singlePageContent.getSinglePage().getMetadata().getAnnotations().get("passwordAccessEnable") : null;
    if (passwordAccessEnable == null || passwordAccessEnable.equals("false")) {
      return true;
    }
    if(ObjectUtil.isNotEmpty(currentSession)){
      String pageId = singlePageContent.getSinglePage().getMetadata().getName();
      // For session "abc" and page "about" the key is "password_access_abc_about"; any non-empty
      // cached value means the password was accepted.
      String key = "password_access_"+currentSession+"_"+pageId;
      String hasCheckVisitPassword = pluginCacheManager.get(key);
      if(ObjectUtil.isNotEmpty(hasCheckVisitPassword)){
        return true;
      }
      return false;
    }
    // Without a session id nothing can be looked up, so the page stays locked.
    return false;
  }
}
