/*
 * Halo extension type holding one named schedule: whether it runs, its cron expression in
 * cornExpression, and the timestamps of its last and next runs. SchedulerEventTrackerServiceImpl
 * stores and looks it up by name, and SchedulerEventTrackerReconciler reads the cron and writes
 * both timestamps after each run.
 */
package site.melvitro.tools.reconcile.schedule;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * 用于记录正在定期运行的调度的运行时间戳,并向调度添加与此跟踪事件相关的元数据
 */
@GVK(kind = "SchedulerEventTracker", group = "tools.lywq.site",
        version = "v1alpha1", singular = "schedulerEventTracker", plural = "schedulerEventTrackers")
@EqualsAndHashCode(callSuper = true)
@Data
@ToString
public class SchedulerEventTracker extends AbstractExtension {

    /**
     * 调度的名字，名字为独一无二的
     */
    @Schema(required = true)
    private String name;

    /**
     * 是否启用该调度
     */
    @Schema(required = true)
    private Boolean runEnabled;

    /**
     * 如果调度是定时任务，则需要提供 cron 表达式
     */
    @Schema(required = true)
    private String cornExpression;

    /**
     * 上一个调度时间戳
     */
    private Instant lastScheduledTimestamp;

    /**
     * Written by the reconciler after a run as the first cron time that is not before the moment
     * of that run.
     */
    private Instant nextSchedulingTimestamp;
}
