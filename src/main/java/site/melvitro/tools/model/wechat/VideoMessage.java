/*
 * Binds a video message for JAXB, adding a media ID and a thumbnail media ID to the BaseMessage
 * fields; equality and toString include the inherited fields.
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
 * @ClassName VideoMessage
 * @Description 封装视频类型消息
 */

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@XmlRootElement
public class VideoMessage extends BaseMessage {
    /**
     * The explicit element names keep the capitalised XML tags.
     */
    @Getter
    @Setter
    @XmlElement(name = "MediaId")
    private String MediaId;

    @Getter
    @Setter
    @XmlElement(name = "ThumbMediaId")
    private String ThumbMediaId;
}
