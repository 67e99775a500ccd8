/*
 * Settings bean under group seo, with an enable flag, a raw slots map, a Baidu token and a
 * cornExpression string.
 */
package site.melvitro.tools.config;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;
import site.melvitro.tools.annotation.GroupName;

/**
 * @ClassName SeoConfig
 * @Description Seo配置文件
 */
@Data
@GroupName("seo")
@Accessors(chain = true)
public class SeoConfig {
    private boolean seoEnable = Boolean.FALSE;
    private Map slots;
    private String baiduToken;
    private String cornExpression;
}
