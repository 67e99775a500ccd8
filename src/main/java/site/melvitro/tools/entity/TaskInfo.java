/*
 * Stored extension of kind TaskInfo that records a post to be published at a set time.
 * ReconcilerTest creates such tasks, looks them up by post name and expects them to be removed
 * once the post is published.
 */
package site.melvitro.tools.entity;

import java.time.Instant;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * 定时任务，记录待定时发布的文章
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(kind = "TaskInfo", group = "tools.lywq.site",
        version = "v1alpha1", singular = "taskInfo", plural = "taskInfos")
public class TaskInfo extends AbstractExtension {

    private String id;

    /**
     * 文章名称
     */
    private String name;

    /**
     * 定时时间
     */
    private Instant time;

    private TYPE type;

    public enum TYPE {
        ARTICLE
    }
}
