/*
 * Settings bean under group basic whose only instance field is a slots map.
 */
package site.melvitro.tools.config;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;
import site.melvitro.tools.annotation.GroupName;

/**
 * @ClassName ToolsConfig
 */
@Data
@GroupName("basic")
@Accessors(chain = true)
public class ToolsConfig {
    // 保存配置数据的map名称
    public static final String CONFIG_MAP_NAME="plugin-tools-config";


    /**
     * Raw Map without type parameters, so keys and values come back as Object.
     */
    private Map slots;
}
