/*
 * Contract for the plugin's WebFlux handler methods. Each takes a ServerRequest and produces its
 * ServerResponse asynchronously. They cover redirect resolution, an image proxy and random image,
 * creating and checking verification codes, WXOA signing and publishing, WXMP publishing, and page
 * and post visit password checks.
 */
package site.melvitro.tools.service;

import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

public interface ToolsService {

    Mono<ServerResponse> finalRedirectUrl(ServerRequest request);

    Mono<ServerResponse> imageProxy(ServerRequest request);

    Mono<ServerResponse> imageRandom(ServerRequest request);

    Mono<ServerResponse> createVerificationCode(ServerRequest request);

    Mono<ServerResponse> checkVerificationCode(ServerRequest request);

    Mono<ServerResponse> signForWXOA(ServerRequest request);

    Mono<ServerResponse> publishWithWXOA(ServerRequest request);

    Mono<ServerResponse> publishWithWXMP(ServerRequest request);

    Mono<ServerResponse> checkPageVisitPassword(ServerRequest request);

    Mono<ServerResponse> checkPostVisitPassword(ServerRequest request);
}
