/*
 * Contract for creating links, either from an HTTP request body that is answered directly or from
 * a Link object whose outcome is given as a message string.
 */
package site.melvitro.tools.service;

import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import site.melvitro.tools.entity.Link;

public interface LinkToolsService {

    Mono<ServerResponse> createLink(ServerRequest request);

    Mono<String> createLink(Link link);
}
