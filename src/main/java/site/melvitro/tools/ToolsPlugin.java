/*
 * Registers the plugin's two extension kinds, TaskInfo and SchedulerEventTracker, with the host's
 * scheme manager when the plugin starts, and unregisters them when it stops, so the host's client
 * can store and read objects of those kinds.
 */
package site.melvitro.tools;

import org.springframework.stereotype.Component;

import run.halo.app.extension.SchemeManager;
import run.halo.app.plugin.BasePlugin;
import run.halo.app.plugin.PluginContext;

import site.melvitro.tools.entity.TaskInfo;
import site.melvitro.tools.reconcile.schedule.SchedulerEventTracker;

/**
 * 插件启动类，注册插件自己的模型
 */
@Component
public class ToolsPlugin extends BasePlugin {

    private final SchemeManager schemeManager;

    public ToolsPlugin(PluginContext pluginContext, SchemeManager schemeManager) {
        super(pluginContext);
        this.schemeManager = schemeManager;
    }

    @Override
    public void start() {
        schemeManager.register(TaskInfo.class);
        schemeManager.register(SchedulerEventTracker.class);
    }

    @Override
    public void stop() {
        // Each scheme is looked up by class before it is unregistered; ReconcilerTest expects both
        // kinds gone after stop and back after start.
        schemeManager.unregister(schemeManager.get(TaskInfo.class));
        schemeManager.unregister(schemeManager.get(SchedulerEventTracker.class));
    }
}
