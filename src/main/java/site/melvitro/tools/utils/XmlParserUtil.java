/*
 * Converts WeChat messages between XML and objects. parseXml unmarshals incoming XML into a
 * JAXB-annotated class such as BaseMessage. The two writers build reply XML by joining strings,
 * and both share a header of ToUserName, FromUserName, CreateTime and MsgType built by head. Text
 * values go through cdata.
 */
package site.melvitro.tools.utils;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

import java.io.StringReader;

import site.melvitro.tools.model.wechat.NewsMessage;
import site.melvitro.tools.model.wechat.TextMessage;

/**
 * 微信 XML 消息解析与回复
 */
public class XmlParserUtil {

    @SuppressWarnings("unchecked")
    public static <T> T parseXml(String xml, Class<T> clazz) throws JAXBException {
        // A new JAXBContext is built on each call. The cast is unchecked because unmarshal returns
        // Object.
        return (T) JAXBContext.newInstance(clazz).createUnmarshaller().unmarshal(new StringReader(xml));
    }

    public static String textMessageToXml(TextMessage textMessage) {
        return "<xml>"
            + head(textMessage.getToUserName(), textMessage.getFromUserName(), textMessage.getCreateTime(), textMessage.getMsgType())
            + cdata("Content", textMessage.getContent())
            + "</xml>";
    }

    public static String newsMessageToXml(NewsMessage newsMessage) {
        StringBuilder xml = new StringBuilder("<xml>")
            .append(head(newsMessage.getToUserName(), newsMessage.getFromUserName(), newsMessage.getCreateTime(), newsMessage.getMsgType()))
            .append("<ArticleCount>").append(newsMessage.getArticleCount()).append("</ArticleCount><Articles>");
        for (NewsMessage.Article article : newsMessage.getArticles()) {
            xml.append("<item>")
                .append(cdata("Title", article.getTitle()))
                .append(cdata("Description", article.getDescription()))
                .append(cdata("PicUrl", article.getPicUrl()))
                .append(cdata("Url", article.getUrl()))
                .append("</item>");
        }
        return xml.append("</Articles></xml>").toString();
    }

    private static String head(String toUserName, String fromUserName, long createTime, String msgType) {
        return cdata("ToUserName", toUserName) + cdata("FromUserName", fromUserName)
            + "<CreateTime>" + createTime + "</CreateTime>" + cdata("MsgType", msgType);
    }

    private static String cdata(String name, String value) {
        // A null value becomes an empty CDATA section. A "]]>" inside the value would close the
        // section early, so it is split across two sections. For example, "a]]>b" is written as
        // <![CDATA[a]]]]><![CDATA[>b]]>, which reads back as "a]]" followed by ">b", giving a]]>b.
        return "<" + name + "><![CDATA[" + (value == null ? "" : value.replace("]]>", "]]]]><![CDATA[>")) + "]]></" + name + ">";
    }
}
