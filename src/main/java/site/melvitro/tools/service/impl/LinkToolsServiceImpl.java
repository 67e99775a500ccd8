/*
 * Creates link records, either from an HTTP body or from a Link passed in. The HTTP path validates
 * the spec fields, wraps them in a new Link and shares create with the direct path. create fills a
 * default group name, names the record by an MD5 digest of the URL's domain, and stores it through
 * the reactive client as Unstructured unless a Link with that name already exists. Both paths end
 * in a message string, which the HTTP path wraps in ResultsVO.success.
 */
package site.melvitro.tools.service.impl;

import cn.hutool.core.util.ObjectUtil;
import cn.hutool.crypto.digest.MD5;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.Unstructured;

import site.melvitro.tools.config.WechatConfig;
import site.melvitro.tools.entity.Link;
import site.melvitro.tools.service.LinkToolsService;
import site.melvitro.tools.utils.CommonUtil;
import site.melvitro.tools.utils.PluginCacheManager;
import site.melvitro.tools.vo.ResultsVO;

@Service
public class LinkToolsServiceImpl implements LinkToolsService {

    private final ReactiveExtensionClient client;

    private final PluginCacheManager pluginCacheManager;

    /**
     * Converts between Link and a plain map, because client.create takes an Unstructured built
     * from that map.
     */
    private final ObjectMapper objectMapper = Unstructured.OBJECT_MAPPER;

    public LinkToolsServiceImpl(ReactiveExtensionClient client, PluginCacheManager pluginCacheManager) {
        this.client = client;
        this.pluginCacheManager = pluginCacheManager;
    }

    @Override
    public Mono<ServerResponse> createLink(ServerRequest request) {
        // An empty body produces no LinkSpec, so flatMap never runs and the returned Mono is
        // empty.
        return request.bodyToMono(Link.LinkSpec.class)
                .flatMap(linkSpec -> {
                    // The checks run in this order and the first one that fails answers 400 with
                    // its message, so a blank URL is reported before a blank name.
                    if (StringUtils.isEmpty(linkSpec.getUrl())) {
                        return ServerResponse.badRequest().bodyValue(ResultsVO.failure("网站地址不能为空！"));
                    }
                    if (StringUtils.isEmpty(linkSpec.getDisplayName())) {
                        return ServerResponse.badRequest().bodyValue(ResultsVO.failure("网站名称不能为空！"));
                    }
                    if (!CommonUtil.isValidUrl(linkSpec.getUrl())) {
                        return ServerResponse.badRequest().bodyValue(ResultsVO.failure("网站地址格式有误！"));
                    }
                    // The logo is optional and is checked only when it is given.
                    if (!StringUtils.isEmpty(linkSpec.getLogo()) && !CommonUtil.isValidUrl(linkSpec.getLogo())) {
                        return ServerResponse.badRequest().bodyValue(ResultsVO.failure("网站Logo地址格式有误！"));
                    }

                    Link link = new Link();
                    link.setSpec(linkSpec);
                    return create(link)
                            .flatMap(res -> ServerResponse.ok().bodyValue(ResultsVO.success(res)));
                });
    }

    @Override
    public Mono<String> createLink(Link link) {
        return create(link);
    }

    private Mono<String> create(Link link) {
        // set default group name
        if (ObjectUtil.isEmpty(link.getSpec().getGroupName())) {
            // The group name is filled only when the request left it empty; a group name that was
            // given is kept.
            String defaultLinkGroupName = pluginCacheManager.getConfig(WechatConfig.class).getLinkConfig().getDefaultLinkGroupName();
            link.getSpec().setGroupName(defaultLinkGroupName);
        }

        // set metadata
        Metadata metadata = new Metadata();
        // The name is a 16-character hex MD5 of what CommonUtil.getDomain returns for the URL. Two
        // URLs that give the same value get the same name, so the second is reported as already
        // existing.
        String name = MD5.create().digestHex16(CommonUtil.getDomain(link.getSpec().getUrl()));
        metadata.setName(name);
        metadata.setCreationTimestamp(Instant.now());
        link.setMetadata(metadata);

        // When a Link with this name is found, only the "exists" message is returned and nothing
        // is written. The create result is used only when the fetch is empty.
        return client.fetch(Link.class, name)
                .flatMap(linkHas -> Mono.just("链接已存在！"))
                .switchIfEmpty(createByUnstructured(link)
                        .flatMap(newLink -> Mono.just("友链提交成功！")));
    }

    private Mono<Link> createByUnstructured(Link link) {
        // The stored Unstructured that comes back is mapped to a Link again, but create only uses
        // the fact that it arrived.
        Map<String,Object> extensionMap = objectMapper.convertValue(link, Map.class);
        Unstructured extension = new Unstructured(extensionMap);
        return client.create(extension).flatMap(unstructured -> {
            Link linkNew = objectMapper.convertValue(unstructured, Link.class);
            return Mono.just(linkNew);
        });
    }

}
