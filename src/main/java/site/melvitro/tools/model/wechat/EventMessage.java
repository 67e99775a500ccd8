/*
 * Holds an event message's addressing, creation time, type and event name; it declares no methods.
 */
package site.melvitro.tools.model.wechat;

/**
 * @ClassName EventMessage
 * @Description 事件消息对象
 */
public class EventMessage {
    private String ToUserName;
    private String FromUserName;
    private long CreateTime;
    private String MsgType;
    private String Event;
}
