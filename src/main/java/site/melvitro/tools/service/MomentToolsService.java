/*
 * Contract for creating moments, either from an HTTP request body answered as a ServerResponse or
 * from a Moment object whose outcome is returned as a message string.
 */
package site.melvitro.tools.service;

import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import site.melvitro.tools.entity.Moment;

public interface MomentToolsService {

    Mono<ServerResponse> createMoment(ServerRequest request);

    Mono<String> createMoment(Moment moment);
}
