/*
 * Reacts to snapshot changes and records on the owning post whether its latest edit contains a
 * restrict-read marker. reconcile loads the snapshot, then the post named by its subject
 * reference. It searches the raw and content patches for a marker whose form depends on the post's
 * preferred editor, and writes the result back to the post as the restrictReadEnable annotation.
 */
package site.melvitro.tools.reconcile;

import cn.hutool.core.util.ObjectUtil;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

import run.halo.app.core.extension.content.Post;
import run.halo.app.core.extension.content.Snapshot;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;

@Component
@AllArgsConstructor
public class SnapshotToolsReconciler implements Reconciler<Reconciler.Request> {

    private final ExtensionClient client;

    @Override
    public Result reconcile(Request request) {
        client.fetch(Snapshot.class, request.name()).ifPresent(snapshot -> {
            // The snapshot's subject reference name is used as the post name, and a missing post
            // ends processing silently.
            client.fetch(Post.class, snapshot.getSpec().getSubjectRef().getName()).ifPresent(post -> {
                String rawPatch = snapshot.getSpec().getRawPatch();
                String contentPatch = snapshot.getSpec().getContentPatch();
                // A raw patch of exactly "[]" is treated as carrying no change, so the annotation
                // keeps its previous value.
                if (!rawPatch.equals("[]")) {
                    String editor = ObjectUtil.isNotEmpty(post.getMetadata().getAnnotations()) ? post.getMetadata().getAnnotations().get("content.halo.run/preferred-editor") : null;
                    boolean restrictReadEnable = false;
                    // With no editor annotation or the default editor, the HTML tag is searched
                    // for. Any other editor is matched by a backtick code span in the raw patch or
                    // a code element in the content patch.
                    if(ObjectUtil.isEmpty(editor) || editor.equals("default")){
                        restrictReadEnable = rawPatch.contains("<restrict-read-html></restrict-read-html>") || contentPatch.contains("<restrict-read-html></restrict-read-html>");
                    }else{
                        restrictReadEnable = rawPatch.contains("`restrict-read-html`") || contentPatch.contains("<code>restrict-read-html</code>");
                    }
                    // Posts without annotations get a new map, so the put below always has a
                    // target.
                    Map<String, String> annotations = post.getMetadata().getAnnotations();
                    if (annotations == null) {
                        annotations = new HashMap<>();
                    }
                    // The annotation is always rewritten, even when the value is unchanged, and
                    // the post update follows on every non-empty patch.
                    annotations.put("restrictReadEnable", String.valueOf(restrictReadEnable));
                    post.getMetadata().setAnnotations(annotations);
                    client.update(post);
                }
            });
        });

        return new Result(false, null);
    }

    @Override
    public Controller setupWith(ControllerBuilder builder) {
        return builder
                .extension(new Snapshot())
                .build();
    }
}
