/*
 * Watches Halo Plugin extensions through the controller registered in setupWith and reacts only to
 * a request named PluginTools. Every reconcile ends without asking for a retry.
 */
package site.melvitro.tools.reconcile;

import cn.hutool.core.util.StrUtil;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

import run.halo.app.core.extension.Plugin;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;

@Component
@AllArgsConstructor
public class PluginToolsReconciler implements Reconciler<Reconciler.Request> {
    private final ExtensionClient client;

    @Override
    public Result reconcile(Request request) {
        String name = request.name();
        if (StrUtil.equals("PluginTools", name)) {

        }
        return new Result(false, null);
    }

    @Override
    public Controller setupWith(ControllerBuilder builder) {
        // The controller queues a request for every Plugin change, and each one reaches reconcile,
        // where the name check filters it.
        return builder
                .extension(new Plugin())
                .build();
    }
}
