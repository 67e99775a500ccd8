package site.melvitro.tools.service.impl;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.ObjectUtil;

import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.util.comparator.Comparators;

import run.halo.app.extension.ExtensionClient;

import site.melvitro.tools.entity.TaskInfo;
import site.melvitro.tools.service.TaskInfoService;

@Service
@RequiredArgsConstructor
public class TaskInfoServiceImpl implements TaskInfoService {
    private final ExtensionClient client;

    @Override
    public TaskInfo getTaskInfoById(String id) {
        Predicate<TaskInfo> predicate = taskInfo -> taskInfo.getId()
            .equals(id);
        List<TaskInfo> taskInfos = client.list(TaskInfo.class, predicate, defaultComparator());
        if (ObjectUtil.isNotEmpty(taskInfos)) {
            return taskInfos.get(0);
        }
        return null;
    }

    @Override
    public TaskInfo getTaskInfoByName(String name) {
        Predicate<TaskInfo> predicate = taskInfo -> taskInfo.getName()
            .equals(name);
        List<TaskInfo> taskInfos = client.list(TaskInfo.class, predicate, defaultComparator());
        if (ObjectUtil.isNotEmpty(taskInfos)) {
            return taskInfos.get(0);
        }
        return null;
    }

    @Override
    public void addOrUpdateTaskInfo(TaskInfo taskInfo) {
        TaskInfo taskInfoByName = getTaskInfoByName(taskInfo.getName());
        if (ObjectUtil.isNull(taskInfoByName)) {
            client.create(taskInfo);
        } else {
            taskInfoByName.setTime(taskInfo.getTime());
            client.update(taskInfoByName);
        }
    }

    @Override
    public void deleteTaskInfo(String name) {
        TaskInfo taskInfoByName = getTaskInfoByName(name);
        if (ObjectUtil.isNotNull(taskInfoByName)) {
            client.delete(taskInfoByName);
        }
    }

    @Override
    public List<TaskInfo> listTaskInfoByType(TaskInfo.TYPE type) {

        Predicate<TaskInfo> typePredicate = taskInfo -> taskInfo.getType()
            .equals(type);
        // Matches tasks scheduled for the current date, hour and minute
        Predicate<TaskInfo> timePredicate = taskInfo -> {
            LocalDateTime localDateTime = DateUtil.toLocalDateTime(Instant.now());
            LocalDateTime taskTime = DateUtil.toLocalDateTime(taskInfo.getTime());

            return localDateTime.toLocalDate()
                .isEqual(taskTime.toLocalDate())
                && localDateTime.getHour() == taskTime.getHour()
                && localDateTime.getMinute() == taskTime.getMinute();
        };

        Predicate<TaskInfo> predicate = timePredicate.and(typePredicate);
        return client.list(TaskInfo.class, predicate, defaultComparator());
    }

    static Comparator<TaskInfo> defaultComparator() {
        Function<TaskInfo, Instant> time = taskInfo -> taskInfo.getTime();
        return Comparator.comparing(time, Comparators.nullsHigh())
            .reversed();
    }
}
