/*
 * JAXB binding for an incoming WeChat XML message whose root element is <xml>. Each field maps to
 * the element of the same name, and XmlParserUtil.parseXml fills it. Elements a message lacks
 * leave their fields null, or 0 for CreateTime.
 */
package site.melvitro.tools.model.wechat;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import lombok.Data;

/**
 * @ClassName BaseMessage
 * @Description 微信推送的消息对象
 */
@Data
@XmlRootElement(name = "xml")
@XmlAccessorType(XmlAccessType.FIELD)
public class BaseMessage {
    @XmlElement(name = "ToUserName")
    private String ToUserName;
    @XmlElement(name = "FromUserName")
    private String FromUserName;
    @XmlElement(name = "CreateTime")
    private long CreateTime;
    @XmlElement(name = "MsgType")
    private String MsgType;
    @XmlElement(name = "Content")
    private String Content;
    @XmlElement(name = "Event")
    private String Event;
    @XmlElement(name = "MediaId")
    private String MediaId;
}
