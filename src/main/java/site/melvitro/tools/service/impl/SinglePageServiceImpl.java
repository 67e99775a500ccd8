/*
 * Looks up single pages by name through the reactive extension client and applies no checks or
 * changes of its own.
 */
package site.melvitro.tools.service.impl;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.content.SinglePage;
import run.halo.app.extension.ReactiveExtensionClient;

import site.melvitro.tools.service.SinglePageService;

@Service
public class SinglePageServiceImpl implements SinglePageService {

    private final ReactiveExtensionClient client;

    public SinglePageServiceImpl(ReactiveExtensionClient client) {
        this.client = client;
    }

    @Override
    public Mono<SinglePage> getSinglePage(String pageName) {
        // The name is passed through unchanged, and whatever the client's fetch emits for it is
        // returned as is.
        return client.fetch(SinglePage.class, pageName);
    }
}
