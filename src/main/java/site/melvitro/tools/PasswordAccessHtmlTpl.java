/*
 * Builds the HTML fragment that asks a visitor for an access password before a page or post is
 * shown. getHtmlTpl picks either the built-in form or the configured custom markup, inserts the
 * shared script block, and then fills every placeholder in turn. The script reads the password
 * from a configured URL parameter and, if one is present, fills the input and runs the same check
 * call that the submit button runs.
 */
package site.melvitro.tools;

import cn.hutool.core.util.StrUtil;

import site.melvitro.tools.config.PasswordAccessConfig;

public class PasswordAccessHtmlTpl {

     /**
      * The inline part writes to the element with id "password", so any template that carries this
      * script needs such an element for auto-fill to work; HTML_TPL supplies one.
      */
     public static final String PASSWORD_ACCESS_SCRIPT = """
          <script src="/plugins/PluginTools/assets/static/password_access/passwordAccess.js?version=${version}" type="text/javascript" charset="UTF-8"></script>
          <script>
             // 页面加载完成后获取密码并自动填充
             document.addEventListener('DOMContentLoaded', function () {
                 let password = getUrlParam('${passwordAccessUrlParam}');
                 if (password) {
                     document.getElementById('password').value = password;
                     ${function};
                 }
             });
          </script>
     """;

     /**
      * ${function} appears both in the button's onclick and, once the script is inserted, in the
      * auto-fill block; String.replace substitutes every occurrence, so both get the same call.
      */
     public static final String HTML_TPL = """
          <!-- passwordAccess start -->
          <link href="/plugins/PluginTools/assets/static/password_access/passwordAccess.css?version=${version}" rel="stylesheet" />
          <div class="password-access-container">
               <div class="subscribe">
                 ${passwordAccessDiyHtml}
                 <input placeholder="请输入访问密码" class="subscribe-input" id="password" name="password" type="password">
                 <br>
                 <button class="submit-btn" onclick="${function}">SUBMIT</button>
               </div>
          </div>
          ${passwordAccessScript}
          <!-- passwordAccess end -->
     """;

     public static final String CUSTOM_HTML_TPL = """
          <!-- passwordAccess start -->
          ${passwordAccessCustomHtml}
          ${passwordAccessScript}
          <!-- passwordAccess end -->
     """;

     /**
      * For example, type "post", keyId "abc" and authToken "t" produce
      * requestCheckPostVisitPassword('abc', 't'); any type other than "page" or "post" leaves
      * function empty.
      */
     public static String getHtmlTpl(String type, String keyId, String authToken, String version, String passwordAccessDiyHtml, PasswordAccessConfig passwordAccessConfig) {
          String function = "";
          switch (type) {
               case "page" -> function = "requestCheckPageVisitPassword('" + keyId + "', '" + authToken + "')";
               case "post" -> function = "requestCheckPostVisitPassword('" + keyId + "', '" + authToken + "')";
          }

          // A setting of 0 selects the configured custom HTML; 1 and every other value fall back
          // to the built-in form.
          String htmlTpl = switch (passwordAccessConfig.getPagePasswordAccessTpl()) {
               case 0 -> CUSTOM_HTML_TPL.replace("${passwordAccessCustomHtml}", passwordAccessConfig.getPasswordAccessCustomHtml());
               case 1 -> HTML_TPL;
               default -> HTML_TPL;
          };
          // The script has to go in before the replacements that follow, since it carries its own
          // ${version}, ${passwordAccessUrlParam} and ${function} placeholders.
          htmlTpl = htmlTpl.replace("${passwordAccessScript}", PASSWORD_ACCESS_SCRIPT);
          htmlTpl = htmlTpl.replace("${passwordAccessDiyHtml}", StrUtil.nullToDefault(passwordAccessDiyHtml, ""));
          htmlTpl = htmlTpl.replace("${passwordAccessUrlParam}", passwordAccessConfig.getPasswordAccessUrlParam());
          htmlTpl = htmlTpl.replace("${version}", version);
          htmlTpl = htmlTpl.replace("${function}", function);
          // Neither built-in template contains ${authToken}, so this only changes custom or extra
          // HTML that includes it.
          htmlTpl = htmlTpl.replace("${authToken}", authToken);
          return htmlTpl;
     }
}
