/*
 * Reconciler that acts only on the request named by SEO_PUSH_SCHEDULE_ID and passes executePush to
 * the inherited two-argument reconcile. Requests with any other name end with doNotRetry and no
 * work is done.
 */
package site.melvitro.tools.schedule;

import org.springframework.stereotype.Component;

import run.halo.app.extension.controller.Reconciler;

import site.melvitro.tools.reconcile.schedule.SchedulerEventTrackerReconciler;
import site.melvitro.tools.reconcile.schedule.SchedulerEventTrackerService;

@Component
public class SEOPushScheduler extends SchedulerEventTrackerReconciler implements Reconciler<Reconciler.Request> {

    public static final String SEO_PUSH_SCHEDULE_ID = "seo_push_schedule_id";

    private final ExecutionMethodWarehouse executionMethodWarehouse;

    public SEOPushScheduler(SchedulerEventTrackerService schedulerEventTrackerService, ExecutionMethodWarehouse executionMethodWarehouse) {
        super(schedulerEventTrackerService);
        this.executionMethodWarehouse = executionMethodWarehouse;
    }

    @Override
    public Result reconcile(Request request) {
        String name = request.name();
        if (SEO_PUSH_SCHEDULE_ID.equals(name)) {
            // Unlike the publish scheduler, this branch logs nothing before handing off the push
            // job.
            return reconcile(name, this.executionMethodWarehouse::executePush);
        }
        return Result.doNotRetry();
    }
}
