/*
 * Contract for post access used by the schedulers and by handlers. The list and publish methods
 * block and return plain values; content, keyword search and lookup by name return Mono.
 */
package site.melvitro.tools.service;

import java.util.List;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.content.Post;

import run.halo.app.content.ContentWrapper;

public interface PostToolsService {

    List<Post> listPostByPublished();

    List<Post> listPostByNames(List<String> names);

    boolean publishPost(Post post);

    Mono<ContentWrapper> getContent(String snapshotName, String baseSnapshotName);

    Mono<List<Post>> listPostByKeywords(String keywords);

    Mono<Post> getPostByName(String name);
}
