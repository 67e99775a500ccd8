/*
 * Maps the Link kind (core.halo.run/v1alpha1) that the links plugin defines, so this plugin can
 * read those objects. The GVK values have to match that plugin's, or lookups will not resolve.
 */
package site.melvitro.tools.entity;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * 友链，由链接插件定义的模型
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(group = "core.halo.run", version = "v1alpha1", kind = "Link", plural = "links", singular = "link")
public class Link extends AbstractExtension {

    private LinkSpec spec;

    @Data
    public static class LinkSpec {
        private String url;
        private String displayName;
        private String logo;
        private String description;
        private String groupName;
    }
}
