/*
 * Stand-in for Halo's ExternalUrlSupplier and ExternalLinkProcessor: the site's external URL comes
 * from a setting (halo.external-url), by default the host's own address.
 */
package site.melvitro.tools.stub;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import org.springframework.http.HttpRequest;

import reactor.core.publisher.Mono;

import run.halo.app.infra.ExternalLinkProcessor;
import run.halo.app.infra.ExternalUrlSupplier;

public class StubExternalUrl implements ExternalUrlSupplier, ExternalLinkProcessor {

    private final URI externalUrl;

    public StubExternalUrl(URI externalUrl) {
        this.externalUrl = externalUrl;
    }

    @Override
    public URI get() {
        return externalUrl;
    }

    @Override
    public URL getRaw() {
        try {
            return externalUrl.toURL();
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String processLink(String link) {
        return link == null || URI.create(link).isAbsolute() ? link : externalUrl.resolve(link).toString();
    }

    /**
     * This throws here, unlike Halo, which returns a URL for the request.
     */
    @Override
    public URL getURL(HttpRequest request) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Mono<URI> processLink(URI uri) {
        throw new UnsupportedOperationException();
    }
}
