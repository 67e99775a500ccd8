/*
 * Keeps the task table in step with each post's timed-publish annotation. Halo sends a request for
 * every Post change. reconcile fetches the post and reads its publish flag, its publish time and
 * the timedPublish annotation. Depending on those, it either builds a TaskInfo through
 * addOrUpdateTimedPublishTask and hands it to TaskInfoService, or it deletes the task keyed by the
 * post name.
 */
package site.melvitro.tools.reconcile;

import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.ObjectUtil;

import java.time.Instant;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

import run.halo.app.core.extension.content.Post;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;

import site.melvitro.tools.entity.TaskInfo;
import site.melvitro.tools.service.PostToolsService;
import site.melvitro.tools.service.TaskInfoService;

/**
 * 文章工具类
 */
@Component
@AllArgsConstructor
public class PostToolsReconciler implements Reconciler<Reconciler.Request> {
    private final ExtensionClient client;

    private final TaskInfoService taskInfoService;

    private final PostToolsService postToolsService;

    @Override
    public Result reconcile(Request request) {
        // A post that no longer exists yields an empty Optional, so nothing happens and no task is
        // touched.
        client.fetch(Post.class, request.name())
                .ifPresent(post -> {
                    Boolean publish = post.getSpec().getPublish();
                    Instant publishTime = post.getSpec().getPublishTime();
                    // If the annotation map is null or empty, timedPublish becomes null and the
                    // whole branch below is skipped.
                    String timedPublish = ObjectUtil.isNotEmpty(post.getMetadata().getAnnotations()) ? post.getMetadata().getAnnotations().get("timedPublish") : null;
                    if (timedPublish != null) {
                        // For example, publish=false with timedPublish="true" and a time adds a
                        // task, while publish=true with "true" deletes it. Any other combination,
                        // such as publish=true with "false", leaves the task table unchanged.
                        if (!publish && "true".equals(timedPublish) && publishTime != null) {
                            // 定时功能开启，且文章未发布，定时时间合法，则将文章添加至任务中去
                            addOrUpdateTimedPublishTask(post);
                        } else if (publish && "true".equals(timedPublish)) {
                            // 文章已发布则把它从任务中清除出去
                            // 但是取消定时发布，就会有问题 当点击取消时，状态变为取消定时发布，publish为true。取消发布，状态则变为，定时发布时刻为空，publish为false，此种情况无关。
                            taskInfoService.deleteTaskInfo(post.getMetadata().getName());
                        } else if (!publish && "false".equals(timedPublish)) {
                            // 先取消发布，再定时发布
                            taskInfoService.deleteTaskInfo(post.getMetadata().getName());
                        }
                    }
                });
        // The reconciler never asks to be requeued, so the task table changes only when the post
        // changes again.
        return new Result(false, null);
    }

    @Override
    public Controller setupWith(ControllerBuilder builder) {
        return builder
                .extension(new Post())
                .build();
    }

    /**
     * 添加或者修改定时发布的文章到任务表中去
     *
     * @param post 当前的文章
     */
    private void addOrUpdateTimedPublishTask(Post post) {
        // The post name is the link back to the post, and deleteTaskInfo in reconcile uses the
        // same name.
        String name = post.getMetadata().getName();
        Instant publishTime = post.getSpec().getPublishTime();
        // 创建 taskInfo 对象，并设置属性
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setType(TaskInfo.TYPE.ARTICLE);
        taskInfo.setTime(publishTime);
        taskInfo.setName(name);
        // A new UUID is generated on every call, so each reconcile of the same post produces a
        // TaskInfo with a different id.
        taskInfo.setId(IdUtil.simpleUUID());   // 使用唯一的 uuid 作为 id
        Metadata metadata = new Metadata();
        // The extension's metadata name is the generated id, not the post name.
        metadata.setName(taskInfo.getId());
        metadata.setCreationTimestamp(Instant.now());
        taskInfo.setMetadata(metadata);
        // 添加到任务表中去
        taskInfoService.addOrUpdateTaskInfo(taskInfo);
    }
}
