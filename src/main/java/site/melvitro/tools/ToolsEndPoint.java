/*
 * Registers the plugin's HTTP API with the host under the group-version
 * tools.melvitro.site/v1alpha1. endpoint() groups the routes under the path prefixes pluginAuth,
 * wechat, verificationCode, visitPassword and image, and adds a single top-level finalRedirectUrl
 * GET. Each route passes its request straight to a handler method on ToolsService or
 * LywqPluginsUtil; both are injected through the constructor, and the class keeps no request state
 * of its own. The Springdoc builders give each route an operationId, a description and the shared
 * tag for the generated API documentation.
 */
package site.melvitro.tools;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerResponse;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;

import site.melvitro.tools.service.ToolsService;
import site.melvitro.tools.utils.LywqPluginsUtil;

/**
 * As a Spring bean implementing CustomEndpoint, it supplies its routes through endpoint() and its
 * API group and version through groupVersion().
 */
@Component
public class ToolsEndPoint implements CustomEndpoint {

    /**
     * Handles the wechat, verificationCode, visitPassword and image routes and finalRedirectUrl.
     */
    private final ToolsService toolsService;

    /**
     * Handles every route under pluginAuth.
     */
    private final LywqPluginsUtil lywqPluginsUtil;

    /**
     * One tag groups every operation in the API docs; it starts with the same group and version
     * that groupVersion() returns.
     */
    private final String tag = "tools.melvitro.site/v1alpha1/PluginTools";

    /**
     * Each nest call takes the method reference as a supplier of the sub-router and mounts it
     * under that prefix. The prefixes are all different, so no request can match two branches and
     * the order of the nest calls does not change which handler runs.
     */
    public RouterFunction<ServerResponse> endpoint() {
        return SpringdocRouteBuilder.route()
                .nest(RequestPredicates.path("pluginAuth"), this::nestedPluginAuth, builder ->
                           builder.operationId("pluginAuth")
                                .description("pluginAuth Endpoints")
                                .tag(tag)
                )
                .nest(RequestPredicates.path("wechat"), this::nestedWechat, builder ->
                        builder.operationId("WechatEndpoints")
                                .description("WechatEndpoints")
                                .tag(tag)
                )
                .nest(RequestPredicates.path("verificationCode"), this::nestedVerificationCode, builder ->
                        builder.operationId("VerificationCodeEndpoints")
                                .description("VerificationCodeEndpoints")
                                .tag(tag)
                )
                .nest(RequestPredicates.path("visitPassword"), this::nestedVisitPassword, builder ->
                        builder.operationId("PagePasswordAccessEndpoints")
                                .description("PagePasswordAccessEndpoints")
                                .tag(tag)
                )
                .nest(RequestPredicates.path("image"), this::nestedImage, builder -> builder.operationId("ImageEndpoints")
                        .description("ImageEndpoints")
                        .tag(tag))
                .GET("finalRedirectUrl", this.toolsService::finalRedirectUrl, builder -> builder.operationId("finalRedirectUrl")
                        .description("重定向地址")
                        .tag(tag))
                .build();
    }

    /**
     * Two independent GETs, one to create a code and one to check it; any state shared between
     * them lives in ToolsService.
     */
    RouterFunction<ServerResponse> nestedVerificationCode() {
        return SpringdocRouteBuilder.route()
                .GET("/create", this.toolsService::createVerificationCode, builder -> builder.operationId(
                                "createVerificationCode")
                        .description("生成验证码")
                        .tag(tag)
                )
                .GET("/check", this.toolsService::checkVerificationCode, builder -> builder.operationId(
                                "checkVerificationCode")
                        .description("校验验证码")
                        .tag(tag)
                )
                .build();
    }


    /**
     * Page and post passwords are checked by separate handlers under separate paths, though both
     * routes use the same GET setup.
     */
    private RouterFunction<ServerResponse> nestedVisitPassword() {
        return SpringdocRouteBuilder.route()
                .GET("/checkPage", this.toolsService::checkPageVisitPassword, builder -> builder.operationId(
                   "checkPageVisitPassword")
                        .description("检查页面访问密码")
                        .tag(tag)
                )
                .GET("/checkPost", this.toolsService::checkPostVisitPassword, builder -> builder.operationId(
                                "checkPostVisitPassword")
                        .description("检查文章访问密码")
                        .tag(tag)
                )
                .build();
    }

    /**
     * GET and POST on the same "/oa" path reach different handlers, because the router matches on
     * the HTTP method as well as the path.
     */
    RouterFunction<ServerResponse> nestedWechat() {
        return SpringdocRouteBuilder.route()
                .GET("/oa", this.toolsService::signForWXOA, builder-> builder.operationId("signForWXOA")
                        .description("微信公众号验证")
                        .tag(tag)
                )
                .POST("/oa", this.toolsService::publishWithWXOA, builder-> builder.operationId("publishWithWXOA")
                        .description("微信公众号发布")
                        .tag(tag)
                )
                .POST("/mp",this.toolsService::publishWithWXMP, builder-> builder.operationId("publishWithWXMP")
                        .description("微信小程序发布")
                        .tag(tag)
                )
                .build();
    }

    /**
     * Both image routes are plain GETs that pass the whole request to ToolsService, so reading
     * query parameters is left to the handlers.
     */
    RouterFunction<ServerResponse> nestedImage() {
        return SpringdocRouteBuilder.route().GET("/proxy",this.toolsService::imageProxy, builder ->
                builder.operationId("imageProxy")
                        .description("图片代理")
                        .tag(tag))
                .GET("/random", this.toolsService::imageRandom, builder -> builder.operationId("imageRandom")
                        .description("随机图片")
                        .tag(tag))
                .build();
    }

    /**
     * All eight routes here are GETs, and each one maps to the LywqPluginsUtil method of the same
     * name with a "Response" suffix.
     */
    RouterFunction<ServerResponse> nestedPluginAuth() {
        return SpringdocRouteBuilder.route().GET("/checkVersion",this.lywqPluginsUtil::checkVersionResponse,
            builder -> builder.operationId("checkVersionResponse")
                    .description("检查插件版本")
                    .tag(tag))
            .GET("/hasAuth", this.lywqPluginsUtil::hasAuthResponse, builder -> builder.operationId(
                    "hasAuthResponse")
                    .description("是否存在授权")
                    .tag(tag))
            .GET("/getAuthUser", this.lywqPluginsUtil::getAuthUserResponse, builder -> builder.operationId(
                            "getAuthUserResponse")
                    .description("获取授权用户")
                    .tag(tag))
            .GET("/authStatus", this.lywqPluginsUtil::authStatusResponse, builder -> builder.operationId(
                            "authStatusResponse")
                    .description("授权状态")
                    .tag(tag))
            .GET("/reAuth", this.lywqPluginsUtil::reAuthResponse, builder -> builder.operationId(
                            "reAuthResponse")
                    .description("重新授权")
                    .tag(tag))
            .GET("/doAuth", this.lywqPluginsUtil::doAuthResponse, builder -> builder.operationId(
                            "doAuthResponse")
                    .description("提交授权")
                    .tag(tag))
            .GET("/getCurrentDomain", this.lywqPluginsUtil::getCurrentDomainResponse, builder -> builder.operationId(
                            "getCurrentDomainResponse")
                    .description("获取当前域名")
                    .tag(tag))
            .GET("/hasSubmitted", this.lywqPluginsUtil::hasSubmittedResponse, builder -> builder.operationId(
                            "hasSubmittedResponse")
                    .description("是否已提交")
                    .tag(tag))
            .build();
    }

    @Override
    public GroupVersion groupVersion() {
        // Must stay in line with the group and version in the tag field, since both name the same
        // API.
        return GroupVersion.parseAPIVersion("tools.melvitro.site/v1alpha1");
    }

    /**
     * Constructor injection sets both final fields before endpoint() can be called, so the method
     * references used there never point to a null target.
     */
    public ToolsEndPoint(ToolsService toolsService, LywqPluginsUtil lywqPluginsUtil) {
        this.toolsService = toolsService;
        this.lywqPluginsUtil = lywqPluginsUtil;
    }
}
