/*
 * Settings bean under group image_random: an enable flag plus a list of API entries; Lombok
 * generates getters and setters that return this for chaining.
 */
package site.melvitro.tools.config;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;
import site.melvitro.tools.annotation.GroupName;

/**
 * @ClassName ImageRandomConfig
 * @Description 随机图配置文件
 */
@Data
@GroupName("image_random")
@Accessors(chain = true)
public class ImageRandomConfig {

    private boolean imageRandomEnable;
    private List<ImageRandomApis> imageRandomApis;

    @Data
    @Accessors(chain = true)
    public static class ImageRandomApis {
        private String imageRandomType;
        private String imageRandomTypeName;
        /**
         * Each list element is its own string-to-string map; like every object field here, it is
         * null until set.
         */
        private List<Map<String, String>> apiUrlList;
    }
}
