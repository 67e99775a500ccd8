/*
 * Holds the settings group "wechat_extension", loaded through PluginCacheManager.getConfig. It has
 * an on/off flag, a list of keyword replies and one reply for subscribe events. Each reply is
 * either plain text or a news item with a title, description, picture and link.
 */
package site.melvitro.tools.config;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;
import site.melvitro.tools.annotation.GroupName;

/**
 * @ClassName WechatExtensionConfig
 * @Description 微信公众号扩展配置文件
 */
@Data
@GroupName("wechat_extension")
@Accessors(chain = true)
public class WechatExtensionConfig {
    private boolean wechatExtensionEnable;
    private List<WechatReplyInfo> wechatKeywordInfos;
    private WechatReplyInfo subscribeReplyInfo;

    @Data
    @Accessors(chain = true)
    public static class WechatReplyInfo {
        private String keyword;
        private ReplyType replyType;
        private String textContent;
        private String title;
        private String description;
        private String picUrl;
        private String url;

        public enum ReplyType {
            TEXT,
            NEWS
        }
    }
}
