/*
 * Reads and changes posts and snapshots through Halo's extension clients. The blocking client
 * serves the schedulers' list and publish calls and snapshot lookups, while the reactive client
 * serves keyword search and lookup by name. Every post list uses defaultComparator, so results are
 * newest publish time first.
 */
package site.melvitro.tools.service.impl;

import cn.hutool.core.util.ObjectUtil;

import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.util.comparator.Comparators;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.content.Post;
import run.halo.app.core.extension.content.Snapshot;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.ReactiveExtensionClient;

import run.halo.app.content.ContentWrapper;
import site.melvitro.tools.service.PostToolsService;

@Service
public class PostToolsServiceImpl implements PostToolsService {

    private final ExtensionClient client;

    private final ReactiveExtensionClient reactiveClient;

    public PostToolsServiceImpl(ExtensionClient client, ReactiveExtensionClient reactiveClient) {
        this.client = client;
        this.reactiveClient = reactiveClient;
    }

    @Override
    public List<Post> listPostByPublished() {
        Predicate<Post> predicate = post -> post.isPublished();
        // Filters in memory with the predicate, so every post is checked against isPublished.
        return client.list(Post.class, predicate, defaultComparator());
    }

    @Override
    public List<Post> listPostByNames(List<String> names) {
        // A post is kept when its name appears in names; with an empty names list the result is
        // empty.
        Predicate<Post> predicate = post -> names.contains(post.getMetadata().getName());
        return client.list(Post.class, predicate, defaultComparator());
    }

    @Override
    public boolean publishPost(Post post) {
        // 判断是否已发布
        if (!post.getSpec().getPublish()) {
            // The caller's instance is changed as well. Returns true only when this call switches
            // publish on. An already published post is left untouched and returns false.
            post.getSpec().setPublish(true);
            // The head snapshot becomes the release snapshot, so the post is published with its
            // latest edited content.
            post.getSpec().setReleaseSnapshot(post.getSpec().getHeadSnapshot());
            // If the update throws, the exception reaches the caller and the post passed in stays
            // modified.
            client.update(post);
            return true;
        }
        return false;
    }

    /**
     * Ascending order with nulls low puts nulls first, then reversed() puts them last. Publish
     * times 10:00, null and 12:00 come out as 12:00, 10:00, null.
     */
    static Comparator<Post> defaultComparator() {
        Function<Post, Instant> publishTime = post -> post.getSpec().getPublishTime();
        return Comparator.comparing(publishTime, Comparators.nullsLow()).reversed();
    }

    @Override
    public Mono<ContentWrapper> getContent(String snapshotName, String baseSnapshotName) {
        // Both names are required; a blank value in either gives an empty Mono and no lookup.
        if (StringUtils.isBlank(snapshotName) || StringUtils.isBlank(baseSnapshotName)) {
            return Mono.empty();
        }

        Optional<Snapshot> snapshotOptional = client.fetch(Snapshot.class, baseSnapshotName);
        if (snapshotOptional.isPresent()) {
            Snapshot baseSnapshot = snapshotOptional.get();
            // A fetched snapshot that is not a base snapshot throws IllegalArgumentException here,
            // synchronously, rather than as an error inside the Mono.
            checkBaseSnapshot(baseSnapshot);

            // When both names are equal the base is patched onto itself, and the second fetch is
            // skipped.
            if (StringUtils.equals(snapshotName, baseSnapshotName)) {
                ContentWrapper contentWrapper = ContentWrapper.patchSnapshot(baseSnapshot, baseSnapshot);
                return Mono.just(contentWrapper);
            }

            Optional<Snapshot> snapshotOptionalNew = client.fetch(Snapshot.class, snapshotName);
            // When the requested snapshot is missing, justOrEmpty turns the empty Optional into an
            // empty Mono.
            return Mono.justOrEmpty(snapshotOptionalNew.map(snapshot -> ContentWrapper.patchSnapshot(snapshot, baseSnapshot)));
        }

        // If the base or the requested snapshot does not exist, the result is an empty Mono.
        return Mono.empty();
    }

    @Override
    public Mono<List<Post>> listPostByKeywords(String keywords) {
        // Plain case-sensitive substring tests on the title, the status excerpt and the raw spec
        // excerpt. A match in any one of them keeps the post, and empty keywords match every post
        // because contains("") is true.
        Predicate<Post> predicate = post -> {
            boolean inTitle = post.getSpec().getTitle().contains(keywords);
            boolean inExcerpt = ObjectUtil.isNotEmpty(post.getStatus().getExcerpt()) && post.getStatus().getExcerpt().contains(keywords);
            boolean inRawExcerpt = ObjectUtil.isNotEmpty(post.getSpec().getExcerpt().getRaw()) && post.getSpec().getExcerpt().getRaw().contains(keywords);
            return inTitle || inExcerpt || inRawExcerpt;
        };
        // The reactive list is gathered into one List, so the caller receives every match in one
        // emission.
        return reactiveClient.list(Post.class, predicate, defaultComparator()).collectList();
    }

    @Override
    public Mono<Post> getPostByName(String name) {
        return reactiveClient.fetch(Post.class, name);
    }

    /**
     * Besides the null assertion, a snapshot that Snapshot.isBaseSnapshot rejects causes an
     * IllegalArgumentException naming that snapshot.
     */
    protected void checkBaseSnapshot(Snapshot snapshot) {
        Assert.notNull(snapshot, "The snapshot must not be null.");

        if (!Snapshot.isBaseSnapshot(snapshot)) {
            throw new IllegalArgumentException(
                String.format("The snapshot [%s] is not a base snapshot.",
                    snapshot.getMetadata().getName()));
        }
    }
}
