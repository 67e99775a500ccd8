/*
 * Stand-in for Halo's SchemeManager: the list of extension kinds the host knows.
 */
package site.melvitro.tools.stub;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import run.halo.app.extension.Scheme;
import run.halo.app.extension.SchemeManager;
import run.halo.app.extension.index.IndexSpecs;

public class StubSchemeManager implements SchemeManager {

    private final List<Scheme> schemes = new CopyOnWriteArrayList<>();

    @Override
    public void register(Scheme scheme) {
        schemes.remove(scheme);
        schemes.add(scheme);
    }

    /**
     * The index specs are ignored here, unlike Halo, which builds indexes from them.
     */
    @Override
    public void register(Scheme scheme, Consumer<IndexSpecs> specsConsumer) {
        register(scheme);
    }

    @Override
    public void unregister(Scheme scheme) {
        schemes.remove(scheme);
    }

    @Override
    public List<Scheme> schemes() {
        return schemes;
    }
}
