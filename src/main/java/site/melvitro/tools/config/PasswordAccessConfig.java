/*
 * Settings bean under group password_access, with separate page and post enable flags, a URL
 * parameter name, a template number and custom HTML.
 */
package site.melvitro.tools.config;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;
import site.melvitro.tools.annotation.GroupName;

/**
 * @ClassName PasswordAccessConfig
 * @Description 文章/页面密码访问配置文件
 */
@Data
@GroupName("password_access")
@Accessors(chain = true)
public class PasswordAccessConfig {
    private Map slots;
    private boolean pagePasswordAccessEnable;
    private boolean postPasswordAccessEnable;
    private String passwordAccessUrlParam;
    /**
     * Boxed Integer, so it stays null rather than zero when never set.
     */
    private Integer pagePasswordAccessTpl;
    private String passwordAccessCustomHtml;
}
