/*
 * Tests for the reconcilers and scheduled jobs, driven by the host's controllers. They cover
 * settings loading, timed-publish tasks, the marker state copied from snapshots, the publish and
 * SEO jobs, and scheme registration. Controllers run asynchronously, so results are polled with
 * TestHost.await. A job is switched on by writing a tracker that fires every second and switched
 * off again after its check, because every test shares one host.
 */
package site.melvitro.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.melvitro.tools.TestHost.HOST;
import static site.melvitro.tools.TestHost.await;
import static site.melvitro.tools.TestHost.bean;
import static site.melvitro.tools.TestHost.settings;

import cn.hutool.core.util.IdUtil;

import java.time.Instant;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import run.halo.app.core.extension.content.Post;
import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.GroupVersionKind;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.controller.Reconciler;

import site.melvitro.tools.config.ToolsConfig;
import site.melvitro.tools.entity.TaskInfo;
import site.melvitro.tools.reconcile.SettingToolsReconciler;
import site.melvitro.tools.reconcile.schedule.SchedulerEventTracker;
import site.melvitro.tools.reconcile.schedule.SchedulerEventTrackerService;
import site.melvitro.tools.service.TaskInfoService;
import site.melvitro.tools.utils.PluginCacheManager;

/**
 * The reconcilers and schedulers, driven by the host's controllers.
 */
class ReconcilerTest {

    /**
     * Fetches the stored post again on each call, so callers see its latest version; it throws if
     * the post is missing.
     */
    static Post post(String name) {
        return HOST.client.fetch(Post.class, name).orElseThrow();
    }

    /**
     * Writes a scheduler tracker the way SettingToolsReconciler does, firing every second.
     */
    static void tracker(String name, boolean enabled) {
        SchedulerEventTracker tracker = new SchedulerEventTracker();
        tracker.setName(name);
        tracker.setRunEnabled(enabled);
        // The six-field cron "* * * * * ?" has seconds first and fires every second, so an enabled
        // job runs within about a second.
        tracker.setCornExpression("* * * * * ?");
        bean(SchedulerEventTrackerService.class).addOrUpdate(tracker);
    }

    @Test
    void settingsAreNotLoadedWhileUnlicensed() {
        PluginCacheManager cache = bean(PluginCacheManager.class);
        // The cache is cleared first, so a null value afterwards shows that the reconcile did not
        // load the ConfigMap.
        cache.remove(ToolsConfig.CONFIG_MAP_NAME);
        ConfigMap configMap = new ConfigMap();
        configMap.setMetadata(TestHost.metadata(ToolsConfig.CONFIG_MAP_NAME, null));
        configMap.setData(Map.of("seo", "{\"seoEnable\":true}"));
        HOST.client.create(configMap);
        // reconcile is called directly rather than left to the controller, so the assertion runs
        // only after it has finished.
        bean(SettingToolsReconciler.class).reconcile(new Reconciler.Request(ToolsConfig.CONFIG_MAP_NAME));
        assertNull(cache.get(ToolsConfig.CONFIG_MAP_NAME));
    }

    @Test
    void timedPublishAddsAndRemovesATask() {
        TestHost.post("timed", "<p>later</p>", false, Map.of());
        TaskInfoService tasks = bean(TaskInfoService.class);
        Post post = post("timed");
        // The time is a day ahead so the task is not due during the test. It is truncated to
        // seconds so the equality check below does not depend on sub-second precision.
        Instant time = Instant.now().plus(1, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS);
        post.getMetadata().getAnnotations().put("timedPublish", "true");
        post.getSpec().setPublishTime(time);
        HOST.client.update(post);
        // Setting the timedPublish annotation and a future publish time creates a task under the
        // post's name, and publishing the post then removes it.
        await(() -> tasks.getTaskInfoByName("timed") != null);
        assertEquals(time, tasks.getTaskInfoByName("timed").getTime());
        post = post("timed");
        post.getSpec().setPublish(true);
        HOST.client.update(post);
        await(() -> tasks.getTaskInfoByName("timed") == null);
    }

    @Test
    void snapshotRecordsTheMarkerInThePost() {
        TestHost.post("with-marker", "<p>a</p><restrict-read-html></restrict-read-html>", false, Map.of());
        TestHost.post("without-marker", "<p>a</p>", false, Map.of());
        TestHost.post("markdown-marker", "a `restrict-read-html` b", false, Map.of("content.halo.run/preferred-editor", "markdown"));
        // SnapshotToolsReconciler writes restrictReadEnable as "true" or "false" according to
        // whether the snapshot contains the marker. Under the markdown editor this includes the
        // inline-code form.
        assertEquals("true", post("with-marker").getMetadata().getAnnotations().get("restrictReadEnable"));
        assertEquals("false", post("without-marker").getMetadata().getAnnotations().get("restrictReadEnable"));
        assertEquals("true", post("markdown-marker").getMetadata().getAnnotations().get("restrictReadEnable"));
    }

    @Test
    void publishSchedulerPublishesTheDuePost() throws InterruptedException {
        // Sleeps in half-second steps until the clock's second is 50 or lower, so the rest of the
        // test starts with at least nine seconds left in the current minute.
        while (LocalTime.now().getSecond() > 50) {
            Thread.sleep(500);
        }
        TestHost.post("due", "<p>due</p>", false, Map.of());
        TaskInfo task = new TaskInfo();
        // The id doubles as the metadata name, so the stored object is named by a UUID, while name
        // holds the post name that lookups use.
        task.setId(IdUtil.simpleUUID());
        task.setName("due");
        // A time of now makes the task due as soon as the job first fires.
        task.setTime(Instant.now());
        task.setType(TaskInfo.TYPE.ARTICLE);
        Metadata metadata = new Metadata();
        metadata.setName(task.getId());
        task.setMetadata(metadata);
        TaskInfoService tasks = bean(TaskInfoService.class);
        tasks.addOrUpdateTaskInfo(task);
        // Writing the tracker publish_post_schedule_id as enabled starts the publish job, which is
        // disabled again once the post is published.
        tracker("publish_post_schedule_id", true);
        await(() -> post("due").getSpec().getPublish());
        tracker("publish_post_schedule_id", false);
        // Publishing is expected to set the release snapshot to the head snapshot; the finished
        // task is then removed.
        assertEquals(post("due").getSpec().getHeadSnapshot(), post("due").getSpec().getReleaseSnapshot());
        await(() -> tasks.getTaskInfoByName("due") == null);
    }

    @Test
    void seoSchedulerPushesThePublishedPosts() {
        // Sets the Baidu token for the SEO job. The host records the URLs it receives in
        // HOST.baidu.pushed().
        settings("seo", "baiduToken", "\"stub-token\"");
        TestHost.post("seo-published", "<p>seo</p>", true, Map.of());
        TestHost.post("seo-draft", "<p>draft</p>", false, Map.of());
        // The expected set covers every published post on the host, not just this test's, because
        // posts from other tests share the host; the draft stays out.
        Set<String> expected = HOST.client.list(Post.class, Post::isPublished, null).stream()
            .map(post -> HOST.url + "/archives/" + post.getMetadata().getName()).collect(Collectors.toSet());
        tracker("seo_push_schedule_id", true);
        // Waits for the first push, then compares the pushed URLs as a set with the archive URLs
        // of all published posts.
        await(() -> !HOST.baidu.pushed().isEmpty());
        tracker("seo_push_schedule_id", false);
        assertTrue(expected.contains(HOST.url + "/archives/seo-published"));
        assertEquals(expected, Set.copyOf(HOST.baidu.pushed()));
    }

    @Test
    void pluginRegistersItsKinds() {
        GroupVersionKind taskInfo = GroupVersionKind.fromExtension(TaskInfo.class);
        GroupVersionKind tracker = GroupVersionKind.fromExtension(SchedulerEventTracker.class);
        assertTrue(HOST.schemeManager.fetch(taskInfo).isPresent() && HOST.schemeManager.fetch(tracker).isPresent());
        ToolsPlugin plugin = bean(ToolsPlugin.class);
        plugin.stop();
        assertFalse(HOST.schemeManager.fetch(taskInfo).isPresent() || HOST.schemeManager.fetch(tracker).isPresent());
        // start is called again so that later tests still find the kinds registered.
        plugin.start();
        assertTrue(HOST.schemeManager.fetch(taskInfo).isPresent());
    }
}
