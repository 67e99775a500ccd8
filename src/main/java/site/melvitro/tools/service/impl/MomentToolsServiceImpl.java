/*
 * Creates moment records, either from an HTTP body or from a Moment passed in. Both paths go
 * through create, which sets the owner from the cached WechatConfig, stamps the release time and
 * gives a name prefix. create then stores the moment through the reactive client as Unstructured.
 * The caller receives a fixed success message.
 */
package site.melvitro.tools.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.Unstructured;

import site.melvitro.tools.config.WechatConfig;
import site.melvitro.tools.entity.Moment;
import site.melvitro.tools.service.MomentToolsService;
import site.melvitro.tools.utils.PluginCacheManager;
import site.melvitro.tools.vo.ResultsVO;

@Service
public class MomentToolsServiceImpl implements MomentToolsService {

    private final ReactiveExtensionClient client;

    private final PluginCacheManager pluginCacheManager;

    /**
     * Converts between Moment and a plain map, because client.create takes an Unstructured built
     * from that map.
     */
    private final ObjectMapper objectMapper = Unstructured.OBJECT_MAPPER;

    public MomentToolsServiceImpl(ReactiveExtensionClient client, PluginCacheManager pluginCacheManager) {
        this.client = client;
        this.pluginCacheManager = pluginCacheManager;
    }

    @Override
    public Mono<ServerResponse> createMoment(ServerRequest request) {
        // An empty body skips flatMap and yields an empty response Mono. On success the body is
        // always the fixed message, and the string from create is ignored.
        return request.bodyToMono(Moment.MomentSpec.class)
                .flatMap(momentSpec -> {
                    Moment moment = new Moment();
                    moment.setSpec(momentSpec);
                    return create(moment)
                            .flatMap(res -> ServerResponse.ok().bodyValue(ResultsVO.success("瞬间提交成功！")));
                });
    }

    @Override
    public Mono<String> createMoment(Moment moment) {
        return create(moment);
    }

    private Mono<String> create(Moment moment) {
        // set owner
        String publishUserName = pluginCacheManager.getConfig(WechatConfig.class).getMomentConfig().getPublishUserName();
        moment.getSpec().setOwner(publishUserName);

        // set release time
        moment.getSpec().setReleaseTime(Instant.now());

        // set metadata
        Metadata metadata = new Metadata();
        // Only a prefix is set, so each submission gets its own generated name. Unlike links,
        // there is no check for duplicates.
        metadata.setGenerateName("moment-");
        moment.setMetadata(metadata);

        return createByUnstructured(moment)
                .flatMap(momentNew -> Mono.just("瞬间提交成功！"));
    }

    private Mono<Moment> createByUnstructured(Moment moment) {
        Map<String,Object> extensionMap = objectMapper.convertValue(moment, Map.class);
        Unstructured extension = new Unstructured(extensionMap);
        return client.create(extension).flatMap(unstructured -> {
            Moment momentNew = objectMapper.convertValue(unstructured, Moment.class);
            return Mono.just(momentNew);
        });
    }
}
