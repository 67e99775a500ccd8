/*
 * Settings bean under group post_extension: a publish flag, a cornExpression string, and a nested
 * WechatOA block holding a keyword and reply type.
 */
package site.melvitro.tools.config;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;
import site.melvitro.tools.annotation.GroupName;
import site.melvitro.tools.enums.CommonEnums;

/**
 * @ClassName PostExtensionConfig
 * @Description 插件扩展配置表单
 */
@Data
@GroupName("post_extension")
@Accessors(chain = true)
public class PostExtensionConfig {
    private Map slots;
    private boolean postPublishEnable;
    private String cornExpression;
    /**
     * Null until assigned, so callers must check it before reading the nested flag.
     */
    private WechatOA wechatOAPost;


    @Data
    @Accessors(chain = true)
    public static class WechatOA {
        /**
         * Explicit false only restates the primitive default.
         */
        private boolean wechatOAPostEnable = Boolean.FALSE;
        private String keyword;
        private CommonEnums.ReplyType replyType;
    }
}
