/*
 * Collects string constants shared across the plugin: content prefixes, boolean text, message
 * types and events, action keywords, header names and restricted-read markers. They are grouped in
 * nested classes and used through qualified names such as CommonConstant.MsgType.Event.SCAN.
 */
package site.melvitro.tools.constant;

public class CommonConstant {
    public static final String MOMENT_CONTENT_PREFIX = "moment-content-";
    public static final String MOMENT_MEDIA_PREFIX = "moment-media-";
    /**
     * Lowercase boolean text, matching what Boolean.toString produces.
     */
    public static final String TRUE = "true";
    public static final String FALSE = "false";

    public static class MsgType {
        public static final String EVENT = "event";
        public static final String TEXT = "text";
        public static final String IMAGE = "image";
        public static final String NEWS = "news";


        public static class Event {
            public static final String SUBSCRIBE = "subscribe";
            public static final String UNSUBSCRIBE = "unsubscribe";
            /**
             * Uppercase, unlike the other event names, so comparisons must keep this case.
             */
            public static final String SCAN = "SCAN";
        }
    }

    public static class MsgAction {
        /**
         * Action values are literal Chinese text, so any match must use these exact characters.
         */
        public static final String SUBMIT_LINK = "提交友链";
        public static final String SUBMIT_MOMENT = "提交瞬间";
        public static final String PUBLISH_MOMENT = "发布瞬间";
        public static final String GET_OPEN_ID = "获取openid";
        public static final String SEARCH = "搜索";
    }

    public static class Headers {
        public static final String SESSION = "SESSION";
        public static final String XSRF_TOKEN = "XSRF-TOKEN";
        public static final String WECHAT_SESSION_ID = "Wechat-Session-Id";
        public static final String POST_ID = "Post-Id";
        public static final String PAGE_ID = "Page-Id";
    }

    public static class RestrictReadHtml {
        /**
         * The default editor uses the same marker in raw and rendered form.
         */
        public static final String RESTRICT_READ_DEFAULT_EDITOR_RAW = "<restrict-read-html></restrict-read-html>";
        public static final String RESTRICT_READ_DEFAULT_EDITOR_HTML = "<restrict-read-html></restrict-read-html>";
        /**
         * The tripartite editor's raw form is a Markdown inline code span, which renders as the
         * code element below.
         */
        public static final String RESTRICT_READ_TRIPARTITE_EDITOR_RAW = "`restrict-read-html`";
        public static final String RESTRICT_READ_TRIPARTITE_EDITOR_HTML = "<code>restrict-read-html</code>";
    }
}
