/*
 * Base for schedule-driven reconcilers. A subclass calls reconcile with a tracker name and its
 * job. The method looks the tracker up, decides from the cron expression whether a fire time has
 * passed since the last recorded run, runs the job if so, and stores the new last and next
 * timestamps. It then returns a requeue delay until the next fire time, so the controller keeps
 * calling back. setupWith binds the controller to SchedulerEventTracker changes.
 */
package site.melvitro.tools.reconcile.schedule;

import cn.hutool.core.util.ObjectUtil;

import java.time.Clock;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.support.CronExpression;

import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;

/**
 * <p> 用于定期调度的调节器. </p>
 * <p> {@link SchedulerEventTracker} 是用于调度的扩展 </p>
 */
public abstract class SchedulerEventTrackerReconciler implements Reconciler<Reconciler.Request> {
    private static final Logger log = LoggerFactory.getLogger(SchedulerEventTrackerReconciler.class);

    private final SchedulerEventTrackerService schedulerEventTrackerService;

    /**
     * Supplies now. Holding it in a field keeps the time source in one place for the whole method.
     */
    private Clock clock;

    public static final String TIME_ZONE = "Asia/Shanghai";

    public SchedulerEventTrackerReconciler(SchedulerEventTrackerService schedulerEventTrackerService) {
        this.schedulerEventTrackerService = schedulerEventTrackerService;
        this.clock = Clock.systemDefaultZone();
    }

    /** 调节入口
     *
     * @param scheduleId 调度id
     * @param runnable   业务逻辑
     * @return Reconciliation Result. {@link Result} 对象包含一个标志，告诉框架是否重新排队当前的调节请求，
     * 以及可选的用于重试的延迟。默认时 {@link Result#doNotRetry()}
     */
    protected Result reconcile(String scheduleId, Runnable runnable) {
        // A tracker that is missing ends with doNotRetry at the bottom, and so does one that is
        // deleted or has runEnabled set to false. Rescheduling then waits for the tracker to
        // change.
        SchedulerEventTracker eventTracker = schedulerEventTrackerService.getByName(scheduleId);
        // 1、得到要定期执行的调度器
        if (ObjectUtil.isNotNull(eventTracker)) {
            // 1.1、检查是否被删除，或者显示的指出不要执行
            if (ExtensionUtil.isDeleted(eventTracker)
                    || Boolean.FALSE.equals(eventTracker.getRunEnabled())
            ) {
                return Result.doNotRetry();
            }

            // 1.2、得到 cron 表达式 和 时区
            String cron = eventTracker.getCornExpression();
            // The zone only affects how cron fields such as hours and days are matched. It does
            // not change the stored Instants.
            ZoneId zoneId = ZoneId.systemDefault();
            if (TIME_ZONE != null) {
                try {
                    zoneId = ZoneId.of(TIME_ZONE);
                } catch (DateTimeException e) {
                    log.error("Invalid zone ID {}", TIME_ZONE, e);
                    return Result.doNotRetry();
                }
            }
            Instant now = clock.instant();

            // 1.3、检查 cron 表达式
            if (!CronExpression.isValidExpression(cron)) {
                log.error("Cron expression {} is invalid.", cron);
                return Result.doNotRetry();
            }
            CronExpression cronExp = CronExpression.parse(cron);

            // 此事件的上一次执行时间
            Instant lastScheduledTimestamp = Objects.requireNonNullElseGet(
                    eventTracker.getLastScheduledTimestamp(),
                    () -> eventTracker.getMetadata().getCreationTimestamp());

            ZonedDateTime nextFromNow = cronExp.next(now.atZone(zoneId));
            ZonedDateTime nextFromLast = cronExp.next(lastScheduledTimestamp.atZone(zoneId));
            // If the next fire time after now equals the next one after the last run, no fire time
            // has passed. For example, with a cron of second 0 every minute, last=10:00:30 and
            // now=10:02:10 give 10:01:00 and 10:03:00, which differ, so the job runs.
            if (nextFromNow == null || nextFromLast == null || !Objects.equals(nextFromNow, nextFromLast)) {
                // 自上次调度后已到达执行时间点，执行业务逻辑
                // lastScheduledTimestamp 根据上次执行计算，防止最后一次修改更新了此tracker。 不要使用 now、
                runnable.run();
                // Continuing the example, the loop steps 10:00:30, 10:01:00, 10:02:00, 10:03:00.
                // It stores a last run of 10:02:00 and a next run of 10:03:00, and requeues after
                // 50 seconds. The last run is the latest fire time before now, not now itself.
                ZonedDateTime zonedNow = now.atZone(zoneId);
                ZonedDateTime scheduleTimestamp = now.atZone(zoneId);
                ZonedDateTime next = lastScheduledTimestamp.atZone(zoneId);
                while (next != null && next.isBefore(zonedNow)) {
                    scheduleTimestamp = next;
                    next = cronExp.next(next);
                }
                eventTracker.setLastScheduledTimestamp(scheduleTimestamp.toInstant());
                if (next != null)
                    eventTracker.setNextSchedulingTimestamp(next.toInstant());
                schedulerEventTrackerService.addOrUpdate(eventTracker);
                return new Result(true, Duration.between(now, next));
            } else {
                // No fire time has passed yet, so the request is requeued for the gap until the
                // next fire time after now.
                return new Result(true, Duration.between(now, nextFromNow));
            }
        }
        return Result.doNotRetry();
    }


    @Override
    public Controller setupWith(ControllerBuilder builder) {
        return builder
                .extension(new SchedulerEventTracker())
                .build();
    }
}
