/*
 * Reads and writes SchedulerEventTracker extensions through Halo's ExtensionClient, using the
 * tracker's own name as the lookup key. addOrUpdate calls getByName to decide between create and
 * update. Both writes go through Unstructured maps produced by Halo's shared ObjectMapper.
 */
package site.melvitro.tools.reconcile.schedule;

import cn.hutool.core.util.ObjectUtil;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.springframework.stereotype.Service;

import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.Unstructured;

@Service
public class SchedulerEventTrackerServiceImpl implements SchedulerEventTrackerService {

    private final ExtensionClient client;

    private final ObjectMapper objectMapper = Unstructured.OBJECT_MAPPER;

    public SchedulerEventTrackerServiceImpl(ExtensionClient client) {
        this.client = client;
    }

    @Override
    public SchedulerEventTracker getByName(String name) {
        // Every stored tracker is listed and filtered in memory by the name field. If several
        // match, the first in list order is returned, and null is returned when none match.
        Predicate<SchedulerEventTracker> predicate = schedulerEventTracker -> schedulerEventTracker.getName().equals(name);
        List<SchedulerEventTracker> schedulerEventTrackers = client.list(SchedulerEventTracker.class, predicate, null);
        if (ObjectUtil.isNotEmpty(schedulerEventTrackers)) {
            return schedulerEventTrackers.get(0);
        }
        return null;
    }

    @Override
    public void addOrUpdate(SchedulerEventTracker schedulerEventTracker) {
        // This metadata, named after the tracker with a creation time of now, takes effect only on
        // create. The update branch keeps the stored tracker's own metadata.
        Metadata metadata = new Metadata();
        metadata.setName(schedulerEventTracker.getName());
        metadata.setCreationTimestamp(Instant.now());
        schedulerEventTracker.setMetadata(metadata);
        SchedulerEventTracker schedulerEventTrackerOld = getByName(schedulerEventTracker.getName());
        if (ObjectUtil.isNotNull(schedulerEventTrackerOld)) {
            // 更新
            schedulerEventTrackerOld.setRunEnabled(schedulerEventTracker.getRunEnabled());
            schedulerEventTrackerOld.setCornExpression(schedulerEventTracker.getCornExpression());
            schedulerEventTrackerOld.setNextSchedulingTimestamp(schedulerEventTracker.getNextSchedulingTimestamp());
            schedulerEventTrackerOld.setLastScheduledTimestamp(schedulerEventTracker.getLastScheduledTimestamp());
            // Converting the stored object, not the argument, keeps its existing metadata in the
            // update sent to the client.
            Map<String, Object> extensionMap = objectMapper.convertValue(schedulerEventTrackerOld, Map.class);
            Unstructured extension = new Unstructured(extensionMap);
            client.update(extension);
        } else {
            // 添加
            Map<String, Object> extensionMap = objectMapper.convertValue(schedulerEventTracker, Map.class);
            Unstructured extension = new Unstructured(extensionMap);
            client.create(extension);
        }
    }
}
