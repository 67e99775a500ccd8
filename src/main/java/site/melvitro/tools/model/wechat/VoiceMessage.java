/*
 * Binds a voice message for JAXB, adding a media ID and an audio format to the BaseMessage fields;
 * equality and toString include the inherited fields.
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
 * @ClassName VoiceMessage
 * @Description 封装语音类型消息
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@XmlRootElement
public class VoiceMessage extends BaseMessage {
    /**
     * The explicit element names keep the capitalised XML tags.
     */
    @Getter
    @Setter
    @XmlElement(name = "MediaId")
    private String MediaId;

    @Getter
    @Setter
    @XmlElement(name = "Format")
    private String Format;
}
