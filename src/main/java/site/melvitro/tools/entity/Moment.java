/*
 * Maps the Moment kind (moment.halo.run/v1alpha1) that the moments plugin defines. A moment's spec
 * carries its content, release time, visibility, owner and tags. The content holds raw text and
 * rendered HTML plus a list of media, and each medium has a type, a URL and an origin type.
 */
package site.melvitro.tools.entity;

import java.time.Instant;
import java.util.List;
import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * 瞬间，由瞬间插件定义的模型
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(group = "moment.halo.run", version = "v1alpha1", kind = "Moment", plural = "moments", singular = "moment")
public class Moment extends AbstractExtension {

    private MomentSpec spec;

    @Data
    public static class MomentSpec {
        private MomentContent content;
        private Instant releaseTime;
        private MomentVisible visible;
        private String owner;
        private Set<String> tags;
    }

    @Data
    public static class MomentContent {
        private String raw;
        private String html;
        private List<MomentMedia> medium;
    }

    @Data
    public static class MomentMedia {
        private MomentMediaType type;
        private String url;
        private String originType;
    }

    /**
     * PUBLIC and PHOTO are the only constants declared here, so a stored visibility or media type
     * outside them has no matching constant.
     */
    public enum MomentVisible {
        PUBLIC
    }

    public enum MomentMediaType {
        PHOTO
    }
}
