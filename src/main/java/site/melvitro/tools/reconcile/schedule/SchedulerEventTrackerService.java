package site.melvitro.tools.reconcile.schedule;

/**
 * Trackers are looked up and stored by their name field.
 */
public interface SchedulerEventTrackerService {

    /**
     * 通过 name 获取对应的 scheduler
     *
     * @param name scheduler 名字
     * @return scheduler 对象
     */
    SchedulerEventTracker getByName(String name);

    /**
     * 添加或更新 scheduler 对象
     *
     * @param schedulerEventTracker scheduler 对象
     */
    void addOrUpdate(SchedulerEventTracker schedulerEventTracker);

}
