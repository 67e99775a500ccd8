/*
 * Holds the two jobs that the scheduler reconcilers run: publishing the posts named by pending
 * ARTICLE tasks, and pushing the links of all published posts to Baidu. Both methods are marked
 * @Async, so when Spring async support is on and they are called through the bean they run on an
 * executor thread rather than the reconciler's. The publish job reads TaskInfo records, looks up
 * the posts whose names match, publishes each one and deletes its task only after a successful
 * publish. The push job reads the Baidu token from the cached SeoConfig and sends the post links
 * together with the site authority.
 */
package site.melvitro.tools.schedule;

import cn.hutool.core.lang.Console;
import cn.hutool.core.util.ObjectUtil;

import java.net.URL;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

import run.halo.app.core.extension.content.Post;
import run.halo.app.infra.ExternalLinkProcessor;
import run.halo.app.infra.ExternalUrlSupplier;

import site.melvitro.tools.config.SeoConfig;
import site.melvitro.tools.entity.TaskInfo;
import site.melvitro.tools.model.BaiduPushModel;
import site.melvitro.tools.service.PostToolsService;
import site.melvitro.tools.service.TaskInfoService;
import site.melvitro.tools.utils.BaiduUtil;
import site.melvitro.tools.utils.PluginCacheManager;

@Component
public class ExecutionMethodWarehouse {

    private final TaskInfoService taskInfoService;
    private final PostToolsService postToolsService;
    private final ExternalLinkProcessor externalLinkProcessor;
    private final ExternalUrlSupplier externalUrl;
    private final BaiduUtil baiduUtil;
    private final PluginCacheManager pluginCacheManager;

    public ExecutionMethodWarehouse(TaskInfoService taskInfoService, PostToolsService postToolsService, ExternalLinkProcessor externalLinkProcessor, ExternalUrlSupplier externalUrl, BaiduUtil baiduUtil, PluginCacheManager pluginCacheManager) {
        this.taskInfoService = taskInfoService;
        this.postToolsService = postToolsService;
        this.externalLinkProcessor = externalLinkProcessor;
        this.externalUrl = externalUrl;
        this.baiduUtil = baiduUtil;
        this.pluginCacheManager = pluginCacheManager;
    }

    @Async
    public void executePublish() {
        // Task names are matched against post metadata names, so a task whose name matches no post
        // is left in place and is not reported.
        List<TaskInfo> taskInfoList = taskInfoService.listTaskInfoByType(TaskInfo.TYPE.ARTICLE);
        if (ObjectUtil.isNotEmpty(taskInfoList)) {
            List<String> names = taskInfoList.stream().map(TaskInfo::getName).toList();
            List<Post> postList = postToolsService.listPostByNames(names);
            // publishPost returns false for a post that is already published, so its task is not
            // deleted and the post is found again on every run.
            postList.forEach(post -> {
                boolean published = postToolsService.publishPost(post);
                if (published) {
                    Console.log("文章【{}】定时发布成功", post.getSpec().getTitle());
                    // Deleting by the post's metadata name removes the right task, because
                    // listPostByNames only returned posts whose name is one of the task names.
                    taskInfoService.deleteTaskInfo(post.getMetadata().getName());
                }
            });
        }
    }

    @Async
    public void executePush() {
        // The config is read again on each run, so a changed token is used from the next push
        // onward.
        SeoConfig seoConfig = pluginCacheManager.getConfig(SeoConfig.class);
        String baiduToken = seoConfig.getBaiduToken();

        // Every published post is sent on each run, not only new ones; with no published posts the
        // list passed to baiduPush is empty.
        List<Post> postList = postToolsService.listPostByPublished();
        List<String> postUrls = postList.stream()
                .map(Post::getStatusOrDefault)
                .map(postStatus -> externalLinkProcessor.processLink(postStatus.getPermalink()))
                .collect(Collectors.toList());

        // The site is passed as a host authority rather than a full URL, for example
        // "blog.example.com:8443".
        BaiduPushModel baiduPushModel = baiduUtil.baiduPush(getCurrentDomain(), baiduToken, postUrls);
        Console.log("百度推送结果：{}", baiduPushModel);
    }

    private String getCurrentDomain() {
        URL externalUrlRaw = externalUrl.getRaw();
        return externalUrlRaw.getAuthority();
    }
}
