/*
 * Holds the plugin's "wechat" settings group as a Lombok bean with chained setters: app
 * credentials, an auth token, nested link and moment settings, and an untyped slots map.
 */
package site.melvitro.tools.config;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

import site.melvitro.tools.annotation.GroupName;

@Data
@Accessors(chain = true)
@GroupName("wechat")
public class WechatConfig {
    private String wechatAppId;

    private String wechatAppSecret;

    /**
     * When non-empty, protected API requests must send this exact Authorization header.
     */
    private String authToken;

    private LinkConfig linkConfig;

    private MomentConfig momentConfig;

    private Map slots;

    @Data
    @Accessors(chain = true)
    public static class LinkConfig {
        private String defaultLinkGroupName;
    }

    @Data
    @Accessors(chain = true)
    public static class MomentConfig {
        private String publishUserName;
        private String openId;
        private String policyName;
        private String fileGroupName;
    }
}
