/*
 * Contract for storing, looking up, listing by type and deleting TaskInfo records; the publish job
 * deletes by name.
 */
package site.melvitro.tools.service;

import java.util.List;

import site.melvitro.tools.entity.TaskInfo;

public interface TaskInfoService {

    TaskInfo getTaskInfoById(String id);

    TaskInfo getTaskInfoByName(String name);

    void addOrUpdateTaskInfo(TaskInfo taskInfo);

    void deleteTaskInfo(String name);

    List<TaskInfo> listTaskInfoByType(TaskInfo.TYPE type);
}
