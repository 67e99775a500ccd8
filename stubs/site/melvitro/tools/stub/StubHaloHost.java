/*
 * Stand-in for Halo, the host program that loads this plugin. It does the host's part only:
 * creates the plugin's Spring context from META-INF/plugin-components.idx over stand-in services,
 * starts the plugin and a controller for each Reconciler, and serves on localhost the plugin's
 * endpoints behind its web filters, the plugin's static assets, the uploads, the extension API
 * and the rendering of posts and pages through the content handlers. It also starts the WeChat
 * API and Baidu push replacements and points the plugin at them.
 */
package site.melvitro.tools.stub;

import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.StrUtil;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.pf4j.DefaultPluginDescriptor;
import org.pf4j.DefaultPluginManager;
import org.pf4j.PluginWrapper;
import org.pf4j.RuntimeMode;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.Ordered;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.server.reactive.ReactorHttpHandlerAdapter;
import org.springframework.web.filter.reactive.ServerWebExchangeContextFilter;
import org.springframework.web.reactive.function.server.HandlerStrategies;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Mono;
import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;

import run.halo.app.content.ContentWrapper;
import run.halo.app.core.extension.content.Post;
import run.halo.app.core.extension.content.SinglePage;
import run.halo.app.core.extension.content.Snapshot;
import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.core.extension.service.AttachmentService;
import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.GroupVersionKind;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.Scheme;
import run.halo.app.extension.SchemeManager;
import run.halo.app.extension.Unstructured;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;
import run.halo.app.plugin.BasePlugin;
import run.halo.app.plugin.PluginContext;
import run.halo.app.security.AdditionalWebFilter;
import run.halo.app.theme.ReactivePostContentHandler;
import run.halo.app.theme.ReactiveSinglePageContentHandler;

public class StubHaloHost implements AutoCloseable {

    public final MemoryExtensionClient client = new MemoryExtensionClient();

    public final StubSchemeManager schemeManager = new StubSchemeManager();

    public final AnnotationConfigApplicationContext plugin = new AnnotationConfigApplicationContext();

    public final WechatApiStub wechat;

    public final BaiduPushStub baidu;

    public final String url;

    /**
     * The plugin's endpoints under /apis/{group}/{version}, without the host's filters.
     */
    public final RouterFunction<ServerResponse> pluginRouter;

    private final List<Controller> controllers = new ArrayList<>();

    private final DisposableServer server;

    public static void main(String[] args) throws Exception {
        StubHaloHost host = new StubHaloHost(Integer.getInteger("halo.port", 8090));
        System.out.println("Stand-in Halo host: " + host.url + ", WeChat API: " + host.wechat.url() + ", Baidu push: " + host.baidu.url());
        Thread.currentThread().join();
    }

    public StubHaloHost(int port) throws Exception {
        if (port == 0) {
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
        }
        url = "http://localhost:" + port;
        Path work = Files.createTempDirectory("stub-halo");
        wechat = new WechatApiStub(System.getProperty("stub.wechat.appid", "wx-stub-app"),
            System.getProperty("stub.wechat.secret", "wx-stub-secret"),
            Path.of(System.getProperty("stub.wechat.media", Files.createDirectories(work.resolve("media")).toString())));
        baidu = new BaiduPushStub(System.getProperty("stub.baidu.token", "stub-token"), Integer.getInteger("stub.baidu.quota", 10));
        System.setProperty("tools.wechat.api-url", wechat.url());
        System.setProperty("tools.baidu.push-url", baidu.url() + "/urls");

        StubExternalUrl externalUrl = new StubExternalUrl(URI.create(System.getProperty("halo.external-url", url)));
        Path uploads = Files.createDirectories(work.resolve("upload"));
        JsonNode descriptor = new ObjectMapper(new YAMLFactory()).readTree(new ClassPathResource("plugin.yaml").getInputStream());
        String name = descriptor.at("/metadata/name").asText();
        String version = descriptor.at("/spec/version").asText();
        schemeManager.register(ConfigMap.class);
        schemeManager.register(Post.class);
        schemeManager.register(SinglePage.class);
        schemeManager.register(Snapshot.class);
        schemeManager.register(unstructuredScheme("core.halo.run", "Link", "links"));
        schemeManager.register(unstructuredScheme("moment.halo.run", "Moment", "moments"));

        GenericApplicationContext host = new GenericApplicationContext();
        host.registerBean(ExtensionClient.class, () -> client);
        host.registerBean(ReactiveExtensionClient.class, () -> new MemoryReactiveExtensionClient(client));
        host.registerBean(SchemeManager.class, () -> schemeManager);
        host.registerBean(StubExternalUrl.class, () -> externalUrl);
        host.registerBean(AttachmentService.class, () -> new StubAttachmentService(uploads, externalUrl));
        // The runtime mode is fixed to DEPLOYMENT here, whereas Halo sets it from how the plugin
        // was loaded.
        host.registerBean(PluginContext.class, () -> new PluginContext(name, version,
            descriptor.at("/spec/configMapName").asText(), RuntimeMode.DEPLOYMENT));
        host.registerBean(PluginWrapper.class, () -> new PluginWrapper(new DefaultPluginManager(work.resolve("plugins")), new DefaultPluginDescriptor(name,
            descriptor.at("/spec/description").asText(), "", version, descriptor.at("/spec/requires").asText(), "", ""),
            null, StubHaloHost.class.getClassLoader()));
        host.refresh();

        plugin.setParent(host);
        String index = IoUtil.read(new ClassPathResource("META-INF/plugin-components.idx").getInputStream(), StandardCharsets.UTF_8);
        for (String line : StrUtil.splitTrim(index, '\n')) {
            if (!line.startsWith("#")) {
                plugin.register(Class.forName(line));
            }
        }
        plugin.refresh();
        plugin.getBean(BasePlugin.class).start();
        for (Reconciler<Reconciler.Request> reconciler : reconcilers()) {
            Controller controller = reconciler.setupWith(new ControllerBuilder(reconciler, client));
            controller.start();
            controllers.add(controller);
        }

        RouterFunctions.Builder endpoints = RouterFunctions.route();
        plugin.getBeansOfType(CustomEndpoint.class).values().forEach(endpoint -> endpoints.path(
            "/apis/" + endpoint.groupVersion().group() + "/" + endpoint.groupVersion().version(), endpoint::endpoint));
        pluginRouter = endpoints.build();
        // No authentication guards these routes, unlike Halo, which requires a logged-in user with
        // the right roles for its extension API. Only the exchange context filter and the plugin's
        // AdditionalWebFilter beans wrap requests.
        RouterFunction<ServerResponse> router = pluginRouter
            .and(RouterFunctions.resources("/plugins/" + name + "/assets/static/**", new ClassPathResource("static/")))
            .and(RouterFunctions.resources("/upload/**", new FileSystemResource(uploads.toString() + "/")))
            .and(RouterFunctions.route()
                .GET("/archives/{name}", this::renderPost)
                .GET("/pages/{name}", this::renderPage)
                .add(extensionApi("/apis/{group}/{version}/{plural}"))
                .add(extensionApi("/api/{version}/{plural}"))
                .build());

        HandlerStrategies.Builder strategies = HandlerStrategies.builder().webFilter(new ServerWebExchangeContextFilter());
        plugin.getBeansOfType(AdditionalWebFilter.class).values().stream()
            .sorted(Comparator.comparingInt(Ordered::getOrder)).forEach(strategies::webFilter);
        server = HttpServer.create().host("localhost").port(port)
            .handle(new ReactorHttpHandlerAdapter(RouterFunctions.toHttpHandler(router, strategies.build())))
            .bindNow();
    }

    @SuppressWarnings("unchecked")
    private List<Reconciler<Reconciler.Request>> reconcilers() {
        List<Reconciler<Reconciler.Request>> reconcilers = new ArrayList<>();
        plugin.getBeansOfType(Reconciler.class).values().forEach(reconciler -> reconcilers.add(reconciler));
        return reconcilers;
    }

    private static Scheme unstructuredScheme(String group, String kind, String plural) {
        return new Scheme(Unstructured.class, new GroupVersionKind(group, "v1alpha1", kind), plural,
            kind.toLowerCase(), JsonNodeFactory.instance.objectNode());
    }

    private RouterFunction<ServerResponse> extensionApi(String base) {
        return RouterFunctions.route()
            .GET(base, request -> json(client.list(gvk(request))))
            .POST(base, request -> body(request).map(extension -> client.save(extension, true)).flatMap(this::json))
            .GET(base + "/{name}", request -> Mono.justOrEmpty(client.fetch(gvk(request), request.pathVariable("name")))
                .flatMap(this::json).switchIfEmpty(ServerResponse.notFound().build()))
            .PUT(base + "/{name}", request -> body(request).map(extension -> client.save(extension, false)).flatMap(this::json))
            .DELETE(base + "/{name}", request -> Mono.justOrEmpty(client.fetch(gvk(request), request.pathVariable("name")))
                .doOnNext(client::delete).flatMap(this::json).switchIfEmpty(ServerResponse.notFound().build()))
            .build();
    }

    private GroupVersionKind gvk(ServerRequest request) {
        Map<String, String> path = request.pathVariables();
        return schemeManager.schemes().stream()
            .filter(scheme -> scheme.groupVersionKind().group().equals(path.getOrDefault("group", ""))
                && scheme.groupVersionKind().version().equals(path.get("version"))
                && scheme.plural().equals(path.get("plural")))
            .findFirst()
            .map(Scheme::groupVersionKind)
            .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "Unknown kind " + path));
    }

    @SuppressWarnings("unchecked")
    private Mono<Unstructured> body(ServerRequest request) {
        return request.bodyToMono(String.class).map(json -> {
            try {
                return new Unstructured(MemoryExtensionClient.MAPPER.readValue(json, Map.class));
            } catch (JsonProcessingException e) {
                throw new ResponseStatusException(
                    HttpStatus.BAD_REQUEST, e.getMessage());
            }
        });
    }

    private Mono<ServerResponse> json(Object value) {
        try {
            return ServerResponse.ok().contentType(MediaType.APPLICATION_JSON)
                .bodyValue(MemoryExtensionClient.MAPPER.writeValueAsString(value));
        } catch (JsonProcessingException e) {
            return Mono.error(e);
        }
    }

    private ContentWrapper content(String head, String base) {
        Snapshot baseSnapshot = client.fetch(Snapshot.class, base).orElseThrow();
        return ContentWrapper.patchSnapshot(client.fetch(Snapshot.class, head).orElse(baseSnapshot), baseSnapshot);
    }

    private Mono<ServerResponse> renderPost(ServerRequest request) {
        return Mono.justOrEmpty(client.fetch(Post.class, request.pathVariable("name"))).flatMap(post -> {
            ContentWrapper content = content(post.getSpec().getHeadSnapshot(), post.getSpec().getBaseSnapshot());
            Mono<ReactivePostContentHandler.PostContentContext> context = Mono.just(ReactivePostContentHandler.PostContentContext.builder()
                .post(post).content(content.getContent()).raw(content.getRaw()).rawType(content.getRawType()).build());
            for (ReactivePostContentHandler handler : plugin.getBeansOfType(ReactivePostContentHandler.class).values()) {
                context = context.flatMap(handler::handle);
            }
            return context.map(ReactivePostContentHandler.PostContentContext::getContent);
        }).flatMap(this::html).switchIfEmpty(ServerResponse.notFound().build());
    }

    private Mono<ServerResponse> renderPage(ServerRequest request) {
        return Mono.justOrEmpty(client.fetch(SinglePage.class, request.pathVariable("name"))).flatMap(page -> {
            ContentWrapper content = content(page.getSpec().getHeadSnapshot(), page.getSpec().getBaseSnapshot());
            Mono<ReactiveSinglePageContentHandler.SinglePageContentContext> context = Mono.just(
                ReactiveSinglePageContentHandler.SinglePageContentContext.builder()
                    .singlePage(page).content(content.getContent()).raw(content.getRaw()).rawType(content.getRawType()).build());
            for (ReactiveSinglePageContentHandler handler : plugin.getBeansOfType(ReactiveSinglePageContentHandler.class).values()) {
                context = context.flatMap(handler::handle);
            }
            return context.map(ReactiveSinglePageContentHandler.SinglePageContentContext::getContent);
        }).flatMap(this::html).switchIfEmpty(ServerResponse.notFound().build());
    }

    private Mono<ServerResponse> html(String content) {
        return ServerResponse.ok().contentType(MediaType.TEXT_HTML).bodyValue(content);
    }

    @Override
    public void close() {
        server.disposeNow();
        controllers.forEach(Controller::dispose);
        plugin.getBean(BasePlugin.class).stop();
        plugin.close();
        wechat.stop();
        baidu.stop();
    }
}
