/*
 * Downloads media from a URL with a reactive web client that follows redirects, stores it as a
 * Halo attachment, and resolves the attachment's permalink. getMediaUrl chains the two steps.
 * uploadMediaByUrl wraps the downloaded byte stream in a file part named with a random UUID. It
 * uploads that part using the publisher, policy and group read from the cached WechatConfig. The
 * download is lazy: bytes are fetched only when the returned stream is subscribed to.
 */
package site.melvitro.tools.utils;

import cn.hutool.core.util.IdUtil;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.MediaType;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.http.codec.multipart.FilePart;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.netty.http.client.HttpClient;

import run.halo.app.core.extension.attachment.Attachment;
import run.halo.app.core.extension.attachment.endpoint.SimpleFilePart;
import run.halo.app.core.extension.service.AttachmentService;

import site.melvitro.tools.config.WechatConfig;

/**
 * attachment util.
 */
@Component
public class AttachmentUtil {

    private PluginCacheManager pluginCacheManager;

    private AttachmentService attachmentService;

    private final HttpClient httpClient;

    private final WebClient webClient;

    public AttachmentUtil(PluginCacheManager pluginCacheManager,
                          AttachmentService attachmentService) {
        // Redirect responses from the media host are followed, so the body of the final target is
        // streamed rather than the body of the redirect.
        httpClient = HttpClient.create().followRedirect(true);
        webClient = WebClient.builder()
            .clientConnector(new ReactorClientHttpConnector(httpClient))
            .build();
        this.pluginCacheManager = pluginCacheManager;
        this.attachmentService = attachmentService;
    }

    /**
     * upload media from a url as an attachment.
     *
     * @param url 图片链接
     * @return the uploaded attachment
     */
    public Mono<Attachment> uploadMediaByUrl(String url) {
        WechatConfig wechatConfig = pluginCacheManager.getConfig(WechatConfig.class);
        // The part is always named and typed as PNG, for example a 32-character hex UUID plus
        // ".png", whatever the real type of the downloaded media is.
        FilePart filePart = new SimpleFilePart(IdUtil.simpleUUID() + "." + MediaType.IMAGE_PNG.getSubtype(),
            getMediaDataBuffer(url), MediaType.IMAGE_PNG);
        return attachmentService.upload(wechatConfig.getMomentConfig().getPublishUserName(),
            wechatConfig.getMomentConfig().getPolicyName(),
            wechatConfig.getMomentConfig().getFileGroupName(), filePart, null);
    }


    public Mono<String> getPermalink(Attachment attachment) {
        return attachmentService.getPermalink(attachment)
            .flatMap(uri -> Mono.just(uri.toString()));
    }

    public Mono<String> getMediaUrl(String url) {
        // The permalink lookup runs only after the upload emits an attachment; if the upload
        // completes empty, the result is empty too.
        return this.uploadMediaByUrl(url).flatMap(this::getPermalink);
    }


    private Flux<DataBuffer> getMediaDataBuffer(String downloadURL) {
        // The URL is parsed before the Flux is built, so a malformed address throws at call time
        // rather than arriving as an error signal.
        try {
            URL url = new URL(downloadURL);
            // retrieve() turns 4xx and 5xx responses into error signals on the returned Flux.
            return webClient.get()
                .uri(url.toURI())
                .accept(MediaType.APPLICATION_OCTET_STREAM)
                .retrieve()
                .bodyToFlux(DataBuffer.class);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }


}
