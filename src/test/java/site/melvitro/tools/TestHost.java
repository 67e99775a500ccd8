/*
 * Shared fixture for the test classes. A static initializer starts one host with the plugin
 * loaded, and the helpers reach its beans, its router, its HTTP server, the settings cache and
 * stored posts. settings rebuilds the whole settings object from settings.yaml on each call, so
 * earlier calls do not carry over. post waits for the snapshot reconciler before applying test
 * annotations. Every test shares this host, so stored objects persist from one test to the next.
 */
package site.melvitro.tools;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.springframework.core.io.ClassPathResource;
import org.springframework.test.web.reactive.server.WebTestClient;

import run.halo.app.core.extension.content.Post;
import run.halo.app.core.extension.content.Snapshot;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.Ref;

import site.melvitro.tools.config.ToolsConfig;
import site.melvitro.tools.stub.StubHaloHost;
import site.melvitro.tools.utils.PluginCacheManager;

/**
 * One stand-in host for all tests, and the settings they put behind the licence check.
 */
final class TestHost {

    static final Path MEDIA;

    static final StubHaloHost HOST;

    static {
        try {
            // The system properties are set before the host is built: a temporary folder for
            // WeChat media, a Baidu quota, and localhost as the allowed host for the image proxy.
            MEDIA = Files.createTempDirectory("wechat-media");
            System.setProperty("stub.wechat.media", MEDIA.toString());
            System.setProperty("stub.baidu.quota", "100000");
            System.setProperty("tools.proxy.allowed-hosts", "localhost");
            HOST = new StubHaloHost(0);
        } catch (Exception e) {
            // A failure here fails class initialisation, so every test that uses TestHost then
            // errors.
            throw new IllegalStateException(e);
        }
    }

    static <T> T bean(Class<T> type) {
        // Beans are looked up in the plugin's own context, not the host's.
        return HOST.plugin.getBean(type);
    }

    /**
     * The plugin's router without the host's filters.
     */
    static WebTestClient router() {
        // Binds straight to the route function, with no HTTP server and none of the host's
        // filters, so API calls succeed where the filters would answer 401.
        return WebTestClient.bindToRouterFunction(HOST.pluginRouter).build();
    }

    /**
     * The running host, through its filters.
     */
    static WebTestClient server() {
        // Makes real HTTP calls to the host's URL, with a 20-second response timeout instead of
        // WebTestClient's 5-second default.
        return WebTestClient.bindToServer().baseUrl(HOST.url).responseTimeout(Duration.ofSeconds(20)).build();
    }

    /**
     * Puts the settings' defaults from settings.yaml, with the given fields changed, into the cache
     * as SettingToolsReconciler does after its licence check.
     */
    static void settings(String... groupFieldValue) {
        // The groups are rebuilt from scratch on each call, so a field changed by an earlier call
        // goes back to its default.
        Map<String, JSONObject> groups = new HashMap<>();
        try {
            JsonNode settings = new ObjectMapper(new YAMLFactory()).readTree(new ClassPathResource("extensions/settings.yaml").getInputStream());
            // Each form under spec.forms becomes one group keyed by its group name. Only
            // formSchema entries that have a value become fields, so fields with no default are
            // left out.
            for (JsonNode form : settings.at("/spec/forms")) {
                JSONObject group = JSONUtil.createObj();
                form.get("formSchema").forEach(field -> {
                    if (field.has("value")) {
                        // The value node's JSON text is parsed again with Hutool, so strings,
                        // numbers, booleans and objects keep their types.
                        group.set(field.get("name").asText(), json(field.get("value").toString()));
                    }
                });
                groups.put(form.get("group").asText(), group);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Arguments come in triples of group, field and JSON value. For example, ("wechat",
        // "authToken", "\"tok\"") sets wechat.authToken to the string tok, and
        // ("verification_code", "restrictReadHtmlTpl", "0") sets that field to the number 0. A
        // group that is not in settings.yaml makes groups.get return null, and a length not
        // divisible by three runs past the array end.
        for (int i = 0; i < groupFieldValue.length; i += 3) {
            groups.get(groupFieldValue[i]).putByPath(groupFieldValue[i + 1], json(groupFieldValue[i + 2]));
        }
        Map<String, String> data = new HashMap<>();
        // Each group is stored as its own JSON string inside the outer object, which is the shape
        // PluginCacheManager.getConfig reads with getStr.
        groups.forEach((name, group) -> data.put(name, group.toString()));
        bean(PluginCacheManager.class).put(ToolsConfig.CONFIG_MAP_NAME, JSONUtil.toJsonStr(data));
    }

    private static Object json(String value) {
        // Wrapping the value in brackets lets any JSON value, even a bare string or number, be
        // parsed: "0" yields the number 0 and "\"tok\"" the string tok.
        return JSONUtil.parseArray("[" + value + "]").get(0);
    }

    /**
     * Stores a post whose base and head snapshot holds the given content.
     */
    static Post post(String name, String content, boolean published, Map<String, String> annotations) {
        Snapshot snapshot = new Snapshot();
        // The snapshot is named after the post with a "-snapshot" suffix and serves as both head
        // and base; its raw and content patches hold the same HTML.
        snapshot.setMetadata(metadata(name + "-snapshot", Map.of(Snapshot.KEEP_RAW_ANNO, "true")));
        Snapshot.SnapShotSpec snapshotSpec = new Snapshot.SnapShotSpec();
        snapshotSpec.setSubjectRef(Ref.of(name, Post.GVK));
        snapshotSpec.setRawType("HTML");
        snapshotSpec.setRawPatch(content);
        snapshotSpec.setContentPatch(content);
        snapshot.setSpec(snapshotSpec);
        Post post = new Post();
        post.setMetadata(metadata(name, annotations));
        if (published) {
            // Published posts also get the published label, so that label-based published filters
            // such as Post::isPublished in ReconcilerTest include them.
            post.getMetadata().setLabels(Map.of(Post.PUBLISHED_LABEL, "true"));
        }
        Post.PostSpec spec = new Post.PostSpec();
        spec.setTitle("标题 " + name);
        spec.setPublish(published);
        spec.setHeadSnapshot(snapshot.getMetadata().getName());
        spec.setBaseSnapshot(snapshot.getMetadata().getName());
        Post.Excerpt excerpt = new Post.Excerpt();
        excerpt.setRaw("摘要 " + name);
        spec.setExcerpt(excerpt);
        post.setSpec(spec);
        // The permalink /archives/<name> is the path the tests render.
        post.getStatusOrDefault().setPermalink("/archives/" + name);
        // The post is created before its snapshot. The await below treats a version above 0 as the
        // sign that the reconciler has written to the post.
        HOST.client.create(post);
        HOST.client.create(snapshot);
        // SnapshotToolsReconciler records the marker in the post; the given annotations win after it.
        await(() -> HOST.client.fetch(Post.class, name).orElseThrow().getMetadata().getVersion() > 0);
        Post stored = HOST.client.fetch(Post.class, name).orElseThrow();
        // Test annotations are applied again only when they set restrictReadEnable, overwriting
        // the value the reconciler wrote; any other annotations were already set at creation.
        if (annotations.containsKey("restrictReadEnable")) {
            stored.getMetadata().getAnnotations().putAll(annotations);
            HOST.client.update(stored);
        }
        return HOST.client.fetch(Post.class, name).orElseThrow();
    }

    static Metadata metadata(String name, Map<String, String> annotations) {
        Metadata metadata = new Metadata();
        metadata.setName(name);
        // Annotations are copied into a mutable HashMap so tests can add to them later, as
        // ReconcilerTest does with timedPublish; null stays null.
        metadata.setAnnotations(annotations == null ? null : new HashMap<>(annotations));
        return metadata;
    }

    static void await(BooleanSupplier condition) {
        // Polls every 100 ms for up to 15 seconds and throws an AssertionError once the deadline
        // passes. The condition is checked before each sleep, so a condition that already holds
        // returns at once.
        Instant end = Instant.now().plusSeconds(15);
        while (!condition.getAsBoolean()) {
            if (Instant.now().isAfter(end)) {
                throw new AssertionError("condition not met in time");
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
