/*
 * Builds a news reply that carries addressing, a creation time, a message type and an array of
 * Article entries. Each hand-written setter returns the object itself so that calls can be
 * chained. Lombok's @Data adds getters, equals, hashCode and toString, but it generates no setter
 * where a method of that name already exists.
 */
package site.melvitro.tools.model.wechat;

import lombok.Data;

/**
 * @ClassName NewsMessage
 * @Description 图文消息对象
 */
@Data
public class NewsMessage {
    private String ToUserName;
    private String FromUserName;
    private long CreateTime;
    private String MsgType;
    /**
     * This count is not derived from Articles, so attaching three articles also needs
     * setArticleCount(3).
     */
    private Integer ArticleCount;
    private Article[] Articles;


    /**
     * Each entry uses the same chained-setter pattern as the outer message.
     */
    @Data
    public static class Article {
        private String Title;
        private String Description;
        private String Url;
        private String PicUrl;

        public Article setTitle(String Title) {
            this.Title = Title;
            return this;
        }

        public Article setDescription(String Description) {
            this.Description = Description;
            return this;
        }

        public Article setUrl(String url) {
            Url = url;
            return this;
        }

        public Article setPicUrl(String picUrl) {
            PicUrl = picUrl;
            return this;
        }
    }


    public NewsMessage setToUserName(String ToUserName) {
        this.ToUserName = ToUserName;
        return this;
    }

    public NewsMessage setFromUserName(String FromUserName) {
        this.FromUserName = FromUserName;
        return this;
    }


    public NewsMessage setCreateTime(long CreateTime) {
        this.CreateTime = CreateTime;
        return this;
    }

    public NewsMessage setMsgType(String MsgType) {
        this.MsgType = MsgType;
        return this;
    }

    public NewsMessage setArticleCount(Integer ArticleCount) {
        this.ArticleCount = ArticleCount;
        return this;
    }

    public NewsMessage setArticles(Article[] Articles) {
        this.Articles = Articles;
        return this;
    }
}
