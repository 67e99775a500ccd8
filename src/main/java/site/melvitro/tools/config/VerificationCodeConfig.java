/*
 * Holds the settings group "verification_code", which PluginCacheManager.getConfig finds through
 * the GroupName value. Lombok generates getters, and setters that return this so calls can be
 * chained. It holds the code length, type and lifetime, the restricted-read template choice with
 * its custom HTML and CSS, and the reply used for the WeChat official-account code keyword.
 */
package site.melvitro.tools.config;

import lombok.Data;
import lombok.experimental.Accessors;
import site.melvitro.tools.annotation.GroupName;
import site.melvitro.tools.enums.CommonEnums;

/**
 * @ClassName VerificationCodeConfig
 * @Description 验证码配置文件
 */
@Data
@GroupName("verification_code")
@Accessors(chain = true)
public class VerificationCodeConfig {
    private Integer length;
    private CommonEnums.VerificationCodeEnums.Type type;
    /**
     * 有效期（分钟）
     */
    private Integer expireTime;
    private String picUrl;
    /**
     * ContentHandlerTest sets this to 0 together with restrictReadHtmlCustomTpl and expects the
     * custom HTML to be rendered in place of the built-in block.
     */
    private Integer restrictReadHtmlTpl;
    private String restrictReadHtmlCustomTpl;
    private String restrictReadCustomCss;
    private WechatOACode wechatOACode;

    @Data
    @Accessors(chain = true)
    public static class WechatOACode {
        private String keyword;
        private CommonEnums.ReplyType replyType;
        private String textContent;
        private String title;
        private String description;
        private String picUrl;
        private String url;
    }
}
