/*
 * Reconciler that acts only on the request named by PUBLISH_POST_SCHEDULE_ID. For that request it
 * logs and passes the name and executePublish to the inherited two-argument reconcile, which
 * decides how and when the action runs. Any other request name ends with doNotRetry and nothing is
 * done.
 */
package site.melvitro.tools.schedule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import run.halo.app.extension.controller.Reconciler;

import site.melvitro.tools.reconcile.schedule.SchedulerEventTrackerReconciler;
import site.melvitro.tools.reconcile.schedule.SchedulerEventTrackerService;

@Component
public class PublishPostScheduler extends SchedulerEventTrackerReconciler
        implements Reconciler<Reconciler.Request>{

    private static final Logger log = LoggerFactory.getLogger(PublishPostScheduler.class);

    /**
     * A request is handled only when its name equals this value exactly.
     */
    public static final String PUBLISH_POST_SCHEDULE_ID = "publish_post_schedule_id";

    private final ExecutionMethodWarehouse executionMethodWarehouse;

    public PublishPostScheduler(SchedulerEventTrackerService schedulerEventTrackerService, ExecutionMethodWarehouse executionMethodWarehouse) {
        super(schedulerEventTrackerService);
        this.executionMethodWarehouse = executionMethodWarehouse;
    }

    @Override
    public Result reconcile(Request request) {
        String name = request.name();
        if (PUBLISH_POST_SCHEDULE_ID.equals(name)) {
            log.info("Publish post scheduler is triggered.");
            return reconcile(name, this.executionMethodWarehouse::executePublish);
        }
        // Returning doNotRetry keeps requests with other names from being queued again.
        return Result.doNotRetry();
    }
}
