/*
 * Reacts to changes of the ConfigMap named plugin-tools-config. It refreshes the plugin's cached
 * settings and then pushes two scheduler definitions, one for SEO pushing and one for timed post
 * publishing, to SchedulerEventTrackerService. The cache write has to come first, because both
 * scheduler definitions are read back from PluginCacheManager immediately after it.
 */
package site.melvitro.tools.reconcile;

import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.json.JSONUtil;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;

import site.melvitro.tools.config.PostExtensionConfig;
import site.melvitro.tools.config.SeoConfig;
import site.melvitro.tools.reconcile.schedule.SchedulerEventTracker;
import site.melvitro.tools.reconcile.schedule.SchedulerEventTrackerService;
import site.melvitro.tools.utils.LywqPluginsUtil;
import site.melvitro.tools.utils.PluginCacheManager;

@Component
@AllArgsConstructor
public class SettingToolsReconciler implements Reconciler<Reconciler.Request> {

    private final ExtensionClient client;
    private final PluginCacheManager pluginCacheManager;
    private final SchedulerEventTrackerService schedulerEventTrackerService;
    private final LywqPluginsUtil lywqPluginsUtil;

    @Override
    public Result reconcile(Request request) {
        String name = request.name();
        // Requests for every other ConfigMap fall through and finish without a retry.
        if (CharSequenceUtil.equals(name, "plugin-tools-config")) {
            this.client.fetch(ConfigMap.class, name)
                    .ifPresent(config -> {
                        // If checkAuth returns false, the cache and the schedulers are left
                        // untouched for this change.
                        boolean checked = lywqPluginsUtil.checkAuth();
                        if (!checked){
                            return;
                        }
                        // 刷新缓存
                        pluginCacheManager.put("plugin-tools-config", JSONUtil.toJsonStr(config.getData()));
                        // 更新seo推送的调度内容
                        SeoConfig seoConfig = pluginCacheManager.getConfig(SeoConfig.class);
                        // The tracker is built fresh with no lastScheduledTimestamp. On update,
                        // addOrUpdate copies that null over the stored value, so the next
                        // scheduler run measures from the tracker's creation timestamp.
                        SchedulerEventTracker seoPushScheduler = new SchedulerEventTracker();
                        seoPushScheduler.setName("seo_push_schedule_id");
                        seoPushScheduler.setRunEnabled(seoConfig.isSeoEnable());
                        seoPushScheduler.setCornExpression(seoConfig.getCornExpression());
                        this.schedulerEventTrackerService.addOrUpdate(seoPushScheduler);
                        // 更新文章定时发布推送的调度内容
                        PostExtensionConfig postExtensionConfig = pluginCacheManager.getConfig(PostExtensionConfig.class);
                        SchedulerEventTracker postPublishScheduler = new SchedulerEventTracker();
                        postPublishScheduler.setName("publish_post_schedule_id");
                        postPublishScheduler.setRunEnabled(postExtensionConfig.isPostPublishEnable());
                        // This is a fixed six-field Spring cron, so the publish check fires at
                        // second 0 and second 50 of every minute, whatever the settings say. Only
                        // the enabled flag comes from configuration.
                        postPublishScheduler.setCornExpression("*/50 * * * * ?");
                        this.schedulerEventTrackerService.addOrUpdate(postPublishScheduler);
                    });
        }
        // No retry is requested, and the schedulers are driven by their own tracker
        // reconciliation.
        return new Result(false, null);
    }

    @Override
    public Controller setupWith(ControllerBuilder builder) {
        return builder
                .extension(new ConfigMap())
                .build();
    }
}
