/*
 * Binds an image message for JAXB, adding a picture URL to the BaseMessage fields; equality and
 * toString also cover the inherited fields.
 */
package site.melvitro.tools.model.wechat;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * @ClassName ImageMessage
 * @Description 封装图片类型消息  <xml><PicUrl><![CDATA[this is a url]]></PicUrl></xml>
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@XmlRootElement
public class ImageMessage extends BaseMessage {
    /**
     * The explicit element name keeps the XML tag capitalised as PicUrl.
     */
    @Getter
    @Setter
    @XmlElement(name = "PicUrl")
    private String PicUrl;
}
