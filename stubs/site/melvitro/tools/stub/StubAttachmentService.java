/*
 * Stand-in for Halo's AttachmentService: uploads are written to a folder that the host serves at
 * /upload/.
 */
package site.melvitro.tools.stub;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.Consumer;

import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.MediaType;
import org.springframework.http.codec.multipart.FilePart;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.attachment.Attachment;
import run.halo.app.core.extension.service.AttachmentService;
import run.halo.app.extension.Metadata;

public class StubAttachmentService implements AttachmentService {

    private final Path folder;

    private final StubExternalUrl externalUrl;

    public StubAttachmentService(Path folder, StubExternalUrl externalUrl) {
        this.folder = folder;
        this.externalUrl = externalUrl;
    }

    @Override
    public Mono<Attachment> upload(String username, String policyName, String groupName, FilePart filePart,
        Consumer<Attachment> beforeCreating) {
        // The file is written into the one folder under its client-given name, whatever the policy
        // or group, and the attachment is only returned, not saved to any extension client; Halo
        // picks the storage by the policy and creates the Attachment extension.
        Path file = folder.resolve(filePart.filename());
        return filePart.transferTo(file).then(Mono.fromCallable(() -> {
            Attachment attachment = new Attachment();
            Metadata metadata = new Metadata();
            metadata.setName(filePart.filename());
            attachment.setMetadata(metadata);
            Attachment.AttachmentSpec spec = new Attachment.AttachmentSpec();
            spec.setDisplayName(filePart.filename());
            spec.setOwnerName(username);
            spec.setPolicyName(policyName);
            spec.setGroupName(groupName);
            spec.setSize(Files.size(file));
            spec.setMediaType(String.valueOf(filePart.headers().getContentType()));
            attachment.setSpec(spec);
            Attachment.AttachmentStatus status = new Attachment.AttachmentStatus();
            status.setPermalink(externalUrl.processLink("/upload/" + filePart.filename()));
            attachment.setStatus(status);
            if (beforeCreating != null) {
                beforeCreating.accept(attachment);
            }
            return attachment;
        }));
    }

    @Override
    public Mono<URI> getPermalink(Attachment attachment) {
        return Mono.just(URI.create(attachment.getStatus().getPermalink()));
    }

    @Override
    public Mono<Attachment> upload(String username, String policyName, String groupName,
        Flux<DataBuffer> content, MediaType mediaType) {
        // This throws here, unlike Halo, which accepts an upload from a content stream.
        throw new UnsupportedOperationException();
    }

    @Override
    public Mono<Attachment> delete(Attachment attachment) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Mono<URI> getSharedURL(Attachment attachment, Duration ttl) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Mono<Attachment> uploadFromUrl(java.net.URL url, String policyName, String groupName, String filename) {
        throw new UnsupportedOperationException();
    }
}
