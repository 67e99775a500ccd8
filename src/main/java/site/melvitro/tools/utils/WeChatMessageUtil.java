/*
 * Turns one incoming WeChat official-account XML message into a reactive HTTP reply.
 * processWeChatMessage parses the XML into a BaseMessage and dispatches to a handler by message
 * type, by text prefix or exact match, and by event name. Each handler either builds a TextMessage
 * or NewsMessage addressed back to the sender and serializes it through XmlParserUtil, or returns
 * an empty body. Publishing a moment spans several requests. A text command stores a draft, each
 * image message appends media, and a final command reads both back and creates the moment, with
 * draft and media kept in PluginCacheManager under keys suffixed with the sender's openId.
 * Configuration is read from PluginCacheManager on every call, so setting changes apply from the
 * next message.
 */
package site.melvitro.tools.utils;

import cn.hutool.core.util.EscapeUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import jakarta.xml.bind.JAXBException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.content.Post;
import run.halo.app.infra.ExternalUrlSupplier;

import site.melvitro.tools.config.PostExtensionConfig;
import site.melvitro.tools.config.VerificationCodeConfig;
import site.melvitro.tools.config.WechatConfig;
import site.melvitro.tools.config.WechatExtensionConfig;
import site.melvitro.tools.entity.Link;
import site.melvitro.tools.entity.Moment;
import site.melvitro.tools.enums.CommonEnums;
import site.melvitro.tools.model.wechat.BaseMessage;
import site.melvitro.tools.model.wechat.NewsMessage;
import site.melvitro.tools.model.wechat.TextMessage;
import site.melvitro.tools.service.LinkToolsService;
import site.melvitro.tools.service.MomentToolsService;
import site.melvitro.tools.service.PostToolsService;

/**
 * 微信消息解析工具类
 * 用于解析微信消息，根据不同的消息类型进行处理
 */
@Component
@RequiredArgsConstructor
public class WeChatMessageUtil {
    /**
     * Supplies the plugin configuration objects on each call. It also serves as the key-value
     * store that keeps a sender's pending moment draft and media list between separate messages.
     */
    private final PluginCacheManager pluginCacheManager;
    /**
     * Its raw value is prepended to relative picture paths and to post permalinks to turn them
     * into absolute URLs.
     */
    private final ExternalUrlSupplier externalUrl;
    /**
     * Generates the codes substituted into verification replies.
     */
    private final VerificationCodeUtil verificationCodeUtil;
    private final AttachmentUtil attachmentUtil;
    /**
     * Provides the access token that exchangeMediaUrl embeds in the media download URL.
     */
    private final WechatAccessTokenFetcher wechatAccessTokenFetcher;
    /**
     * These services do the actual creation or lookup; each returns a Mono whose value becomes the
     * reply text or articles once it emits.
     */
    private final LinkToolsService linkToolsService;
    private final MomentToolsService momentToolsService;
    private final PostToolsService postToolsService;

    /**
     * 处理微信消息
     *
     * @param message 微信消息
     * @param request 请求
     * @return 响应
     */
    public Mono<ServerResponse> processWeChatMessage(String message, ServerRequest request) {
        // A JAXBException from parsing is rethrown unchecked, so malformed XML fails the request
        // instead of producing an empty reply.
        try {
            BaseMessage baseMessage = XmlParserUtil.parseXml(message, BaseMessage.class);
            String messageContent = baseMessage.getContent();
            // Both configs are fetched before dispatch because the verification keyword and the
            // keyword-extension switch decide which text branch is taken.
            var wechatExtensionConfig = pluginCacheManager.getConfig(WechatExtensionConfig.class);
            var verificationCodeConfig = pluginCacheManager.getConfig(VerificationCodeConfig.class);

            // 文本消息
            if ("text".equals(baseMessage.getMsgType())) {
                // A prefix match lets the parameters follow on later lines of the same message.
                if (StrUtil.startWith(messageContent, "提交友链")) {
                    return processLink(baseMessage);
                } else if (StrUtil.startWith(messageContent, "提交瞬间") || StrUtil.startWith(messageContent, "发布瞬间")) {
                    return processMoment(baseMessage);
                } else if (StrUtil.equals(messageContent, verificationCodeConfig.getWechatOACode().getKeyword())) {
                    return processVerificationCode(baseMessage);
                } else if (wechatExtensionConfig.isWechatExtensionEnable() && isKeywordMatch(wechatExtensionConfig.getWechatKeywordInfos(), messageContent)) {
                    return processKeyword(baseMessage);
                } else if (StrUtil.equals(messageContent, "获取openid")) {
                    return processGetOpenId(baseMessage);
                } else if (StrUtil.startWith(messageContent, "搜索")) {
                    return processSearch(baseMessage);
                } else {
                    // Any other text gets the empty default reply.
                    return processDefault(baseMessage);
                }
            }
            // 图片消息
            else if ("image".equals(baseMessage.getMsgType())) {
                // Every image goes to the moment flow; images from anyone but the configured
                // openId get the empty reply there.
                return processMomentImage(baseMessage);
            }
            // 事件消息
            else if ("event".equals(baseMessage.getMsgType())) {
                // 关注事件
                if ("subscribe".equals(baseMessage.getEvent())) {
                    return processSubscribe(baseMessage);
                }
                // 取关事件
                else if ("unsubscribe".equals(baseMessage.getEvent())) {
                    return processUnsubscribe(baseMessage);
                }
            }
        } catch (JAXBException e) {
            throw new RuntimeException(e);
        }
        // Reached for message types other than text, image and event, and for events other than
        // subscribe and unsubscribe.
        return ServerResponse.ok().bodyValue("");
    }

    /**
     * 链接处理
     *
     * @param baseMessage baseMessage
     * @return Mono<ServerResponse>
     */
    Mono<ServerResponse> processLink(BaseMessage baseMessage) {
        String messageContent = baseMessage.getContent();
        TextMessage textMessage = new TextMessage();
        // The two user names are swapped so the reply travels from the account back to the sender;
        // the incoming create time is reused.
        textMessage.setFromUserName(baseMessage.getToUserName());
        textMessage.setToUserName(baseMessage.getFromUserName());
        textMessage.setCreateTime(baseMessage.getCreateTime());
        textMessage.setMsgType("text");
        // Each field is read as name：value； from anywhere in the message. For 提交友链 followed by a
        // line 友链名称：My Blog； the display name is My Blog.
        String displayName = extractParameter(messageContent, "友链名称");
        String url = extractParameter(messageContent, "友链地址");
        String logo = extractParameter(messageContent, "友链图标");
        String description = extractParameter(messageContent, "友链描述");
        // The group is optional; when absent it stays the empty string returned by
        // extractParameter.
        String groupName = extractParameter(messageContent, "友链分组");
        // All four required fields must be non-empty. Otherwise the reply shows the expected
        // format and nothing is created.
        if (StrUtil.isEmpty(displayName) || StrUtil.isEmpty(url) || StrUtil.isEmpty(logo) || StrUtil.isEmpty(description)) {
            String textMessageContent = "提交格式有误！正确格式如下：\n\n提交友链\n友链名称：xxx；\n友链地址：xxx；\n友链图标：xxx；\n友链描述：xxx；\n";
            textMessage.setContent(textMessageContent);
            String textMessageToXml = XmlParserUtil.textMessageToXml(textMessage);
            return ServerResponse.ok().bodyValue(textMessageToXml);
        } else {
            Link link = new Link();
            Link.LinkSpec linkSpec = new Link.LinkSpec();
            linkSpec.setDisplayName(displayName);
            linkSpec.setUrl(url);
            linkSpec.setLogo(logo);
            linkSpec.setDescription(description);
            linkSpec.setGroupName(groupName);
            link.setSpec(linkSpec);
            // Creation is asynchronous; the service's result string becomes the reply text once it
            // emits.
            return linkToolsService.createLink(link).flatMap(res -> {
                textMessage.setContent(res);
                String textMessageToXml = XmlParserUtil.textMessageToXml(textMessage);
                return ServerResponse.ok().bodyValue(textMessageToXml);
            });
        }
    }

    /**
     * 瞬间处理
     *
     * @param baseMessage baseMessage
     * @return Mono<ServerResponse>
     */
    Mono<ServerResponse> processMoment(BaseMessage baseMessage) {
        String messageContent = baseMessage.getContent();
        TextMessage textMessage = new TextMessage();
        textMessage.setFromUserName(baseMessage.getToUserName());
        textMessage.setToUserName(baseMessage.getFromUserName());
        textMessage.setCreateTime(baseMessage.getCreateTime());
        textMessage.setMsgType("text");

        // Only the single openId configured for moments may submit or publish.
        var wechatConfig = pluginCacheManager.getConfig(WechatConfig.class);
        String openId = wechatConfig.getMomentConfig().getOpenId();
        // Until an openId is configured, any sender is told their own openId so it can be entered
        // in the plugin settings. No draft is stored in that case.
        if (ObjectUtil.isEmpty(openId)) {
            textMessage.setContent("你的openId是：" + baseMessage.getFromUserName() + "，请前往插件后台配置！");
            String textMessageToXml = XmlParserUtil.textMessageToXml(textMessage);
            return ServerResponse.ok().bodyValue(textMessageToXml);
        } else if (!Objects.equals(baseMessage.getFromUserName(), openId)) {
            return processDefault(baseMessage);
        }
        // 提交瞬间
        if (StrUtil.startWith(messageContent, "提交瞬间")) {
            // 内容 is required; 标签 is optional and becomes at most one tag.
            String content = extractParameter(messageContent, "内容");
            String tag = extractParameter(messageContent, "标签");
            if (StrUtil.isEmpty(content)) {
                String textMessageContent = "提交格式有误！正确格式如下：\n\n提交瞬间\n内容：xxx；\n标签：xxx；\n";
                textMessage.setContent(textMessageContent);
                String textMessageToXml = XmlParserUtil.textMessageToXml(textMessage);
                return ServerResponse.ok().bodyValue(textMessageToXml);
            } else {
                // Tag and content are HTML-escaped before being put into markup. The tag set
                // stored on the spec keeps the unescaped text.
                String tagText = EscapeUtil.escapeHtml4(tag);
                // With content a&b and tag life, the result is a tag paragraph linking to
                // ?tag=life followed by a content paragraph holding a&amp;b. Without a tag, only
                // the content paragraph remains.
                String tagHtml = StrUtil.isEmpty(tag) ? "" : "<p style=\"\"><a class=\"tag\" href=\"?tag=" + tagText + "\" data-pjax=\"\">" + tagText + "</a></p>";
                String contentHtml = tagHtml + "<p style=\"\">" + EscapeUtil.escapeHtml4(content) + "</p>";
                Moment moment = new Moment();
                Moment.MomentSpec momentSpec = new Moment.MomentSpec();
                momentSpec.setVisible(Moment.MomentVisible.PUBLIC);
                momentSpec.setTags(StrUtil.isEmpty(tag) ? Collections.emptySet() : Collections.singleton(tag));
                Moment.MomentContent momentSpecContent = new Moment.MomentContent();
                // Raw and rendered content are the same HTML string.
                momentSpecContent.setRaw(contentHtml);
                momentSpecContent.setHtml(contentHtml);
                momentSpec.setContent(momentSpecContent);
                moment.setSpec(momentSpec);
                // The draft is stored as JSON keyed by sender. A second 提交瞬间 overwrites it, while
                // any media list already stored under the media key is left as it is.
                pluginCacheManager.put("moment-content-" + baseMessage.getFromUserName(), JSONUtil.toJsonStr(moment));
                // The reply carries a tappable link whose menu content is 发布瞬间, so the user can
                // finish publishing with one tap.
                textMessage.setContent("请发送配图，或者直接发送指令“<a href=\"weixin://bizmsgmenu?msgmenucontent=发布瞬间&msgmenuid=发布瞬间\">发布瞬间</a>”，完成瞬间的发布！");
                return ServerResponse.ok().bodyValue(XmlParserUtil.textMessageToXml(textMessage));
            }
        }
        // 发布瞬间
        else if (StrUtil.startWith(messageContent, "发布瞬间")) {
            // Publishing reads back the draft and the media collected by earlier messages from the
            // same sender.
            Moment moment = pluginCacheManager.getObject("moment-content-" + baseMessage.getFromUserName(), Moment.class);
            List<Moment.MomentMedia> momentMedia = pluginCacheManager.getObject("moment-media-" + baseMessage.getFromUserName(), List.class);
            if (moment == null) {
                textMessage.setContent("没有找到待发布内容，请先提交！");
                String textMessageToXml = XmlParserUtil.textMessageToXml(textMessage);
                return ServerResponse.ok().bodyValue(textMessageToXml);
            } else {
                // If no image was sent, the moment is published with an empty media list.
                if (ObjectUtil.isEmpty(momentMedia)) {
                    momentMedia = new ArrayList<>();
                }
                moment.getSpec().getContent().setMedium(momentMedia);
                // Both cache entries are removed only after createMoment emits. A failed or empty
                // creation therefore leaves the draft and media in place for another attempt.
                return momentToolsService.createMoment(moment).flatMap(res -> {
                    pluginCacheManager.remove("moment-content-" + baseMessage.getFromUserName());
                    pluginCacheManager.remove("moment-media-" + baseMessage.getFromUserName());
                    textMessage.setContent(res);
                    return ServerResponse.ok().bodyValue(XmlParserUtil.textMessageToXml(textMessage));
                });
            }
        }
        // Content that starts with neither prefix ends here with an empty text message rather than
        // an empty body.
        textMessage.setContent("");
        return ServerResponse.ok().bodyValue(XmlParserUtil.textMessageToXml(textMessage));
    }

    /**
     * 图片处理（瞬间专用）
     *
     * @param baseMessage baseMessage
     * @return Mono<ServerResponse>
     */
    private Mono<ServerResponse> processMomentImage(BaseMessage baseMessage) {
        var wechatConfig = pluginCacheManager.getConfig(WechatConfig.class);
        String openId = wechatConfig.getMomentConfig().getOpenId();
        // A missing openId matches no sender with a name, so that sender gets the empty reply;
        // unlike processMoment, no openId hint is given.
        if (!Objects.equals(baseMessage.getFromUserName(), openId)) {
            return processDefault(baseMessage);
        }
        TextMessage textMessage = new TextMessage();
        textMessage.setFromUserName(baseMessage.getToUserName());
        textMessage.setToUserName(baseMessage.getFromUserName());
        textMessage.setCreateTime(baseMessage.getCreateTime());
        textMessage.setMsgType("text");
        // The draft is read before the media fetch, and the fetch runs even when no draft exists;
        // the draft check happens inside the callback.
        Moment moment = pluginCacheManager.getObject("moment-content-" + baseMessage.getFromUserName(), Moment.class);
        return exchangeMediaUrl(baseMessage.getMediaId()).flatMap(mediaUrl -> {
            Moment.MomentMedia momentMedia = new Moment.MomentMedia();
            momentMedia.setUrl(mediaUrl);
            momentMedia.setType(Moment.MomentMediaType.PHOTO);
            // Every image is recorded as a photo with origin type image/jpeg, whatever its actual
            // format.
            momentMedia.setOriginType("image/jpeg");
            // The media list is re-read inside the callback and appended to, so successive images
            // accumulate: after three images the stored list has three entries.
            List<Moment.MomentMedia> momentMediaList = pluginCacheManager.getObject("moment-media-" + baseMessage.getFromUserName(), List.class);
            if (moment == null) {
                textMessage.setContent("没有找到待发布内容，请先提交！");
                String textMessageToXml = XmlParserUtil.textMessageToXml(textMessage);
                return ServerResponse.ok().bodyValue(textMessageToXml);
            } else {
                if (momentMediaList == null) {
                    momentMediaList = new ArrayList<>();
                }
                momentMediaList.add(momentMedia);
                moment.getSpec().getContent().setMedium(momentMediaList);
                // Only the media list is written back; the draft entry is not rewritten here, and
                // processMoment attaches the stored list when publishing.
                pluginCacheManager.put("moment-media-" + baseMessage.getFromUserName(), JSONUtil.toJsonStr(momentMediaList));
                textMessage.setContent("是否继续发送配图，或者直接发送指令“<a href=\"weixin://bizmsgmenu?msgmenucontent=发布瞬间&msgmenuid=发布瞬间\">发布瞬间</a>”，完成瞬间的发布！");
                return ServerResponse.ok().bodyValue(XmlParserUtil.textMessageToXml(textMessage));
            }
        });
    }

    /**
     * 验证码处理
     *
     * @param baseMessage baseMessage
     * @return Mono<ServerResponse>
     */
    Mono<ServerResponse> processVerificationCode(BaseMessage baseMessage) {
        var verificationCodeConfig = pluginCacheManager.getConfig(VerificationCodeConfig.class);
        // Template placeholders are the enum constant names YZM and YXQ. They are replaced
        // literally wherever they occur in the configured text.
        String yzm = CommonEnums.VerificationCodeEnums.Template.YZM.name();
        String yxq = CommonEnums.VerificationCodeEnums.Template.YXQ.name();
        // The reply type selects a text reply or a one-article news reply; any other type falls
        // through to the empty reply.
        if (verificationCodeConfig.getWechatOACode().getReplyType() == CommonEnums.ReplyType.TEXT) {
            TextMessage textMessage = new TextMessage();
            textMessage.setFromUserName(baseMessage.getToUserName());
            textMessage.setToUserName(baseMessage.getFromUserName());
            textMessage.setCreateTime(baseMessage.getCreateTime());
            textMessage.setMsgType("text");
            // A code is generated once for this reply. With a template of code YZM, valid YXQ and
            // an expire time of 5, the reply reads code, then the new code, then valid 5.
            String textMessageContent = verificationCodeConfig.getWechatOACode().getTextContent().replace(yzm, verificationCodeUtil.createUniqueVerificationCode()).replace(yxq, String.valueOf(verificationCodeConfig.getExpireTime()));
            textMessage.setContent(textMessageContent);
            return ServerResponse.ok().bodyValue(XmlParserUtil.textMessageToXml(textMessage));
        }
        if (verificationCodeConfig.getWechatOACode().getReplyType() == CommonEnums.ReplyType.NEWS) {
            NewsMessage newsMessage = new NewsMessage();
            newsMessage.setFromUserName(baseMessage.getToUserName());
            newsMessage.setToUserName(baseMessage.getFromUserName());
            newsMessage.setCreateTime(baseMessage.getCreateTime());
            newsMessage.setMsgType("news");
            newsMessage.setArticleCount(1);
            // One code is generated and shared by title and description, so both show the same
            // value.
            String verificationCode = verificationCodeUtil.createUniqueVerificationCode();
            String title = verificationCodeConfig.getWechatOACode().getTitle().replace(yzm, verificationCode).replace(yxq, String.valueOf(verificationCodeConfig.getExpireTime()));
            String description = verificationCodeConfig.getWechatOACode().getDescription().replace(yzm, verificationCode).replace(yxq, String.valueOf(verificationCodeConfig.getExpireTime()));
            String picUrl = verificationCodeConfig.getWechatOACode().getPicUrl();
            // A picture path that is not a full URL gets the site's external root prepended. For
            // example, /upload/a.png becomes that root followed by /upload/a.png.
            if (!CommonUtil.isValidUrl(picUrl)) {
                picUrl = externalUrl.getRaw() + picUrl;
            }
            NewsMessage.Article[] articles = {
                    new NewsMessage.Article()
                            .setTitle(title)
                            .setDescription(description)
                            .setPicUrl(picUrl)
                            .setUrl(verificationCodeConfig.getWechatOACode().getUrl())
            };
            newsMessage.setArticles(articles);
            return ServerResponse.ok().bodyValue(XmlParserUtil.newsMessageToXml(newsMessage));
        }
        return processDefault(baseMessage);
    }

    /**
     * 关键词处理
     *
     * @param baseMessage baseMessage
     * @return Mono<ServerResponse>
     */
    Mono<ServerResponse> processKeyword(BaseMessage baseMessage) {
        String messageContent = baseMessage.getContent();
        var wechatExtensionConfig = pluginCacheManager.getConfig(WechatExtensionConfig.class);
        List<WechatExtensionConfig.WechatReplyInfo> wechatKeywordInfos = wechatExtensionConfig.getWechatKeywordInfos();
        // Picks the first configured entry whose keyword equals the whole message. With duplicate
        // keywords, the earlier entry wins.
        Optional<WechatExtensionConfig.WechatReplyInfo> first = wechatKeywordInfos.stream().filter(o -> Objects.equals(o.getKeyword(), messageContent)).findFirst();
        if (first.isPresent()) {
            WechatExtensionConfig.WechatReplyInfo wechatKeywordInfo = first.get();
            // 文本回复
            if (wechatKeywordInfo.getReplyType() == WechatExtensionConfig.WechatReplyInfo.ReplyType.TEXT) {
                TextMessage textMessage = new TextMessage();
                textMessage.setFromUserName(baseMessage.getToUserName());
                textMessage.setToUserName(baseMessage.getFromUserName());
                textMessage.setCreateTime(baseMessage.getCreateTime());
                textMessage.setMsgType("text");
                textMessage.setContent(wechatKeywordInfo.getTextContent());
                return ServerResponse.ok().bodyValue(XmlParserUtil.textMessageToXml(textMessage));
            }
            // 图文回复
            if (wechatKeywordInfo.getReplyType() == WechatExtensionConfig.WechatReplyInfo.ReplyType.NEWS) {
                // A news reply always carries exactly one article.
                NewsMessage newsMessage = new NewsMessage();
                newsMessage.setFromUserName(baseMessage.getToUserName());
                newsMessage.setToUserName(baseMessage.getFromUserName());
                newsMessage.setCreateTime(baseMessage.getCreateTime());
                newsMessage.setMsgType("news");
                newsMessage.setArticleCount(1);
                String title = wechatKeywordInfo.getTitle();
                String description = wechatKeywordInfo.getDescription();
                String picUrl = wechatKeywordInfo.getPicUrl();
                // Relative picture paths are made absolute the same way as for verification-code
                // news replies.
                if (!CommonUtil.isValidUrl(picUrl)) {
                    picUrl = externalUrl.getRaw() + picUrl;
                }
                NewsMessage.Article[] articles = {
                        new NewsMessage.Article()
                                .setTitle(title)
                                .setDescription(description)
                                .setPicUrl(picUrl)
                                .setUrl(wechatKeywordInfo.getUrl())
                };
                newsMessage.setArticles(articles);
                return ServerResponse.ok().bodyValue(XmlParserUtil.newsMessageToXml(newsMessage));
            }
        }
        // Reached when no entry matches, or when the matched entry's reply type is neither TEXT
        // nor NEWS.
        return processDefault(baseMessage);
    }

    /**
     * 获取当前用户openID
     *
     * @param baseMessage baseMessage
     * @return Mono<ServerResponse>
     */
    public Mono<ServerResponse> processGetOpenId(BaseMessage baseMessage) {
        TextMessage textMessage = new TextMessage();
        textMessage.setFromUserName(baseMessage.getToUserName());
        textMessage.setToUserName(baseMessage.getFromUserName());
        textMessage.setCreateTime(baseMessage.getCreateTime());
        textMessage.setMsgType("text");
        // The sender's openId is echoed back as the reply text; a user can read the value to
        // configure for moment publishing here.
        textMessage.setContent(baseMessage.getFromUserName());
        return ServerResponse.ok().bodyValue(XmlParserUtil.textMessageToXml(textMessage));
    }

    /**
     * 搜索文章
     *
     * @param baseMessage baseMessage
     * @return Mono<ServerResponse>
     */
    public Mono<ServerResponse> processSearch(BaseMessage baseMessage) {
        var postExtensionConfig = pluginCacheManager.getConfig(PostExtensionConfig.class);
        // When article search is disabled, the command gets the empty reply like unknown text.
        if (!postExtensionConfig.getWechatOAPost().isWechatOAPostEnable()) {
            return processDefault(baseMessage);
        }
        // Only the leading 搜索 is stripped, so 搜索 Java searches for Java with its leading space
        // kept.
        String keywords = StrUtil.removePrefix(baseMessage.getContent(), "搜索");
        return postToolsService.listPostByKeywords(keywords).flatMap(posts -> {
            // A null or empty result list gets a fixed not-found text whatever the configured
            // reply type.
            if (ObjectUtil.isEmpty(posts)) {
                TextMessage textMessage = new TextMessage();
                textMessage.setFromUserName(baseMessage.getToUserName());
                textMessage.setToUserName(baseMessage.getFromUserName());
                textMessage.setCreateTime(baseMessage.getCreateTime());
                textMessage.setMsgType("text");
                textMessage.setContent("没有找到相关文章！");
                return ServerResponse.ok().bodyValue(XmlParserUtil.textMessageToXml(textMessage));
            }
            // 如果是文本消息
            if (postExtensionConfig.getWechatOAPost().getReplyType() == CommonEnums.ReplyType.TEXT) {
                TextMessage textMessage = new TextMessage();
                textMessage.setFromUserName(baseMessage.getToUserName());
                textMessage.setToUserName(baseMessage.getFromUserName());
                textMessage.setCreateTime(baseMessage.getCreateTime());
                textMessage.setMsgType("text");
                String textMessageContent = "";
                // Every matching post becomes one anchor line, using the external root plus the
                // post's permalink; with two hits the text has two lines.
                for (int i = 0; i < posts.size(); i++) {
                    String title = posts.get(i).getSpec().getTitle();
                    String url = externalUrl.getRaw() + posts.get(i).getStatus().getPermalink();
                    textMessageContent += "<a href=\"" + url + "\">" + title + "</a>\n";
                }
                textMessage.setContent(textMessageContent);
                return ServerResponse.ok().bodyValue(XmlParserUtil.textMessageToXml(textMessage));
            }
            // 如果是图文消息
            if (postExtensionConfig.getWechatOAPost().getReplyType() == CommonEnums.ReplyType.NEWS) {
                NewsMessage newsMessage = new NewsMessage();
                newsMessage.setFromUserName(baseMessage.getToUserName());
                newsMessage.setToUserName(baseMessage.getFromUserName());
                newsMessage.setCreateTime(baseMessage.getCreateTime());
                newsMessage.setMsgType("news");
                newsMessage.setArticleCount(1);
                // Only the first post is shown as a single article, even when more posts matched.
                Post post = posts.get(0);
                String title = post.getSpec().getTitle();
                String url = externalUrl.getRaw() + post.getStatus().getPermalink();
                String picUrl = post.getSpec().getCover();
                String description = post.getStatus().getExcerpt();
                // Falls back to the spec's raw excerpt when the status excerpt is empty.
                if (StrUtil.isEmpty(description)) {
                    description = post.getSpec().getExcerpt().getRaw();
                }
                // A cover that is not a full URL, including an empty one, gets the site's external
                // root prepended.
                if (!CommonUtil.isValidUrl(picUrl)) {
                    picUrl = externalUrl.getRaw() + picUrl;
                }
                NewsMessage.Article[] articles = {
                        new NewsMessage.Article()
                                .setTitle(title)
                                .setDescription(description)
                                .setPicUrl(picUrl)
                                .setUrl(url)
                };
                newsMessage.setArticles(articles);
                return ServerResponse.ok().bodyValue(XmlParserUtil.newsMessageToXml(newsMessage));
            }
            // Reply types other than TEXT and NEWS yield the empty reply.
            return processDefault(baseMessage);
        });
    }

    /**
     * 关注事件处理
     *
     * @param baseMessage baseMessage
     * @return Mono<ServerResponse>
     */
    private Mono<ServerResponse> processSubscribe(BaseMessage baseMessage) {
        var wechatExtensionConfig = pluginCacheManager.getConfig(WechatExtensionConfig.class);
        // The welcome reply is configured like a keyword entry and is built the same way as in
        // processKeyword.
        WechatExtensionConfig.WechatReplyInfo subscribeReplyInfo = wechatExtensionConfig.getSubscribeReplyInfo();
        // 文本消息
        if (subscribeReplyInfo.getReplyType() == WechatExtensionConfig.WechatReplyInfo.ReplyType.TEXT) {
            TextMessage textMessage = new TextMessage();
            textMessage.setFromUserName(baseMessage.getToUserName());
            textMessage.setToUserName(baseMessage.getFromUserName());
            textMessage.setCreateTime(baseMessage.getCreateTime());
            textMessage.setMsgType("text");
            textMessage.setContent(subscribeReplyInfo.getTextContent());
            return ServerResponse.ok().bodyValue(XmlParserUtil.textMessageToXml(textMessage));
        }
        // 图文消息
        else if (subscribeReplyInfo.getReplyType() == WechatExtensionConfig.WechatReplyInfo.ReplyType.NEWS) {
            NewsMessage newsMessage = new NewsMessage();
            newsMessage.setFromUserName(baseMessage.getToUserName());
            newsMessage.setToUserName(baseMessage.getFromUserName());
            newsMessage.setCreateTime(baseMessage.getCreateTime());
            newsMessage.setMsgType("news");
            newsMessage.setArticleCount(1);
            String title = subscribeReplyInfo.getTitle();
            String description = subscribeReplyInfo.getDescription();
            String picUrl = subscribeReplyInfo.getPicUrl();
            if (!CommonUtil.isValidUrl(picUrl)) {
                picUrl = externalUrl.getRaw() + picUrl;
            }
            NewsMessage.Article[] articles = {
                    new NewsMessage.Article()
                            .setTitle(title)
                            .setDescription(description)
                            .setPicUrl(picUrl)
                            .setUrl(subscribeReplyInfo.getUrl())
            };
            newsMessage.setArticles(articles);
            return ServerResponse.ok().bodyValue(XmlParserUtil.newsMessageToXml(newsMessage));
        }
        // A reply type other than TEXT or NEWS sends no welcome message.
        return processDefault(baseMessage);
    }

    /**
     * 取消关注事件处理
     *
     * @param baseMessage baseMessage
     * @return Mono<ServerResponse>
     */
    private Mono<ServerResponse> processUnsubscribe(BaseMessage baseMessage) {
        // Unsubscribing only gets the empty reply. No state is cleared, so any pending moment
        // draft or media for that sender stays cached.
        return processDefault(baseMessage);
    }

    /**
     * 未知消息默认处理
     *
     * @param baseMessage baseMessage
     * @return Mono<ServerResponse>
     */
    public Mono<ServerResponse> processDefault(BaseMessage baseMessage) {
        // Answers 200 with an empty body, the shared no-reply result used by every handler's
        // fallback.
        return ServerResponse.ok().bodyValue("");
    }

    /**
     * 获取参数
     *
     * @param text      文本
     * @param parameter 参数
     * @return String
     */
    private static String extractParameter(String text, String parameter) {
        // Matches the parameter name, a full-width colon, optional whitespace, then the shortest
        // text up to the next full-width semicolon. Because the dot does not cross line breaks,
        // the value must end with ； on the same line. For 友链地址：  abc； the result is abc, with the
        // leading spaces dropped.
        Pattern pattern = Pattern.compile(parameter + "：\\s*(.*?)；");
        Matcher matcher = pattern.matcher(text);
        // Only the first occurrence counts. A missing name or a missing ； yields the empty string,
        // never null.
        if (matcher.find()) {
            return matcher.group(1);
        } else {
            return "";
        }
    }

    /**
     * 判断关键词是否匹配
     *
     * @param wechatKeywordInfos 微信关键词信息
     * @param text              文本
     * @return boolean
     */
    public static boolean isKeywordMatch(List<WechatExtensionConfig.WechatReplyInfo> wechatKeywordInfos, String text) {
        // Entries with a null keyword are skipped. The match is exact and case-sensitive, and an
        // empty list yields false.
        return wechatKeywordInfos.stream()
                .map(WechatExtensionConfig.WechatReplyInfo::getKeyword)
                .filter(Objects::nonNull)
                .anyMatch(text::equals);
    }

    /**
     * 转换媒体URL
     *
     * @param mediaId mediaId
     * @return Mono<String>
     */
    private Mono<String> exchangeMediaUrl(String mediaId) {
        // 拼接获取媒体文件的URL
        String imageUrl = String.format(WechatAccessTokenFetcher.API_URL + "/cgi-bin/media/get?access_token=%s&media_id=%s", wechatAccessTokenFetcher.getAccessToken(), mediaId);
        // The access token is read when the URL is built, before getMediaUrl runs. The resulting
        // Mono's value becomes the URL of the moment image.
        return attachmentUtil.getMediaUrl(imageUrl);
    }
}
