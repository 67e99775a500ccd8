/*
 * Builds a plain text reply with addressing, a creation time, a message type and its content. The
 * setters return the object itself for chaining, and @Data supplies getters, equals, hashCode and
 * toString.
 */
package site.melvitro.tools.model.wechat;

import lombok.Data;

/**
 * @ClassName TextMessage
 * @Description 文本消息对象
 */
@Data
public class TextMessage {
    private String ToUserName;   // 接收微信
    private String FromUserName; // 发送者微信
    private long CreateTime;    // 创建时间
    private String MsgType;     // 消息类型
    private String Content;     // 消息内容


    /**
     * Returning this lets a whole reply be built in one chained expression.
     */
    public TextMessage setToUserName(String toUserName) {
        ToUserName = toUserName;
        return this;
    }

    public TextMessage setFromUserName(String fromUserName) {
        FromUserName = fromUserName;
        return this;
    }

    public TextMessage setCreateTime(long createTime) {
        CreateTime = createTime;
        return this;
    }

    public TextMessage setMsgType(String msgType) {
        MsgType = msgType;
        return this;
    }

    public TextMessage setContent(String content) {
        Content = content;
        return this;
    }
}
