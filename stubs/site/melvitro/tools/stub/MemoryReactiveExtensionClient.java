/*
 * Stand-in for Halo's ReactiveExtensionClient: the same in-memory store as MemoryExtensionClient,
 * each call doing its work when subscribed.
 */
package site.melvitro.tools.stub;

import java.util.Comparator;
import java.util.function.Predicate;

import org.springframework.data.domain.Sort;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.extension.Extension;
import run.halo.app.extension.GroupVersionKind;
import run.halo.app.extension.JsonExtension;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.PageRequest;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.Unstructured;
import run.halo.app.extension.Watcher;
import run.halo.app.extension.index.IndexedQueryEngine;

public class MemoryReactiveExtensionClient implements ReactiveExtensionClient {

    private final MemoryExtensionClient client;

    public MemoryReactiveExtensionClient(MemoryExtensionClient client) {
        this.client = client;
    }

    @Override
    public <E extends Extension> Flux<E> list(Class<E> type, Predicate<E> predicate, Comparator<E> comparator) {
        return Flux.defer(() -> Flux.fromIterable(client.list(type, predicate, comparator)));
    }

    @Override
    public <E extends Extension> Mono<E> fetch(Class<E> type, String name) {
        return Mono.fromCallable(() -> client.fetch(type, name).orElse(null));
    }

    @Override
    public Mono<Unstructured> fetch(GroupVersionKind gvk, String name) {
        return Mono.fromCallable(() -> client.fetch(gvk, name).orElse(null));
    }

    @Override
    public <E extends Extension> Mono<E> create(E extension) {
        return Mono.fromCallable(() -> client.save(extension, true));
    }

    @Override
    public <E extends Extension> Mono<E> update(E extension) {
        return Mono.fromCallable(() -> client.save(extension, false));
    }

    @Override
    public IndexedQueryEngine indexedQueryEngine() {
        return client.indexedQueryEngine();
    }

    @Override
    public void watch(Watcher watcher) {
        client.watch(watcher);
    }

    @Override
    public <E extends Extension> Mono<ListResult<E>> list(Class<E> type, Predicate<E> predicate,
        Comparator<E> comparator, int page, int size) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <E extends Extension> Flux<E> listAll(Class<E> type, ListOptions options, Sort sort) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <E extends Extension> Mono<ListResult<E>> listBy(Class<E> type, ListOptions options, PageRequest page) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <E extends Extension> Mono<E> get(Class<E> type, String name) {
        // Throws, while Halo's get emits the extension or fails with a not-found error.
        throw new UnsupportedOperationException();
    }

    @Override
    public Mono<JsonExtension> getJsonExtension(GroupVersionKind gvk, String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <E extends Extension> Mono<E> delete(E extension) {
        // Throws, while Halo's delete marks the extension for deletion.
        throw new UnsupportedOperationException();
    }
}
