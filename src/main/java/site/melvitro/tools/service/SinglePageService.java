/*
 * Contract for looking up a single page by its name, asynchronously.
 */
package site.melvitro.tools.service;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.content.SinglePage;

public interface SinglePageService {

    Mono<SinglePage> getSinglePage(String pageName);
}
