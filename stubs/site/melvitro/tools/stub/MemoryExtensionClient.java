/*
 * Stand-in for Halo's extension store (ExtensionClient): extensions are kept in memory as JSON
 * maps, converted with Unstructured.OBJECT_MAPPER, and watchers are told of every change.
 */
package site.melvitro.tools.stub;

import cn.hutool.core.util.RandomUtil;
import cn.hutool.core.util.StrUtil;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.data.domain.Sort;

import run.halo.app.extension.Extension;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.GroupVersionKind;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.PageRequest;
import run.halo.app.extension.Unstructured;
import run.halo.app.extension.Watcher;
import run.halo.app.extension.index.IndexedQueryEngine;

public class MemoryExtensionClient implements ExtensionClient {

    static final ObjectMapper MAPPER = Unstructured.OBJECT_MAPPER;

    private final Map<GroupVersionKind, Map<String, Map<String, Object>>> store = new ConcurrentHashMap<>();

    private final List<Watcher> watchers = new CopyOnWriteArrayList<>();

    private Map<String, Map<String, Object>> kind(GroupVersionKind gvk) {
        return store.computeIfAbsent(gvk, key -> new ConcurrentSkipListMap<>());
    }

    public List<Unstructured> list(GroupVersionKind gvk) {
        return kind(gvk).values().stream().map(data -> MAPPER.convertValue(data, Unstructured.class)).toList();
    }

    @Override
    public <E extends Extension> List<E> list(Class<E> type, Predicate<E> predicate, Comparator<E> comparator) {
        Stream<E> stream = kind(GroupVersionKind.fromExtension(type)).values().stream()
            .map(data -> MAPPER.convertValue(data, type));
        if (predicate != null) {
            stream = stream.filter(predicate);
        }
        if (comparator != null) {
            stream = stream.sorted(comparator);
        }
        return stream.toList();
    }

    @Override
    public <E extends Extension> Optional<E> fetch(Class<E> type, String name) {
        return Optional.ofNullable(kind(GroupVersionKind.fromExtension(type)).get(name))
            .map(data -> MAPPER.convertValue(data, type));
    }

    @Override
    public Optional<Unstructured> fetch(GroupVersionKind gvk, String name) {
        return Optional.ofNullable(kind(gvk).get(name)).map(data -> MAPPER.convertValue(data, Unstructured.class));
    }

    @Override
    public <E extends Extension> void create(E extension) {
        save(extension, true);
    }

    @Override
    public <E extends Extension> void update(E extension) {
        save(extension, false);
    }

    /**
     * Creates or updates the extension and returns what is stored, as the caller's type.
     */
    @SuppressWarnings("unchecked")
    public synchronized <E extends Extension> E save(E extension, boolean create) {
        Map<String, Object> data = MAPPER.convertValue(extension, Map.class);
        Unstructured unstructured = new Unstructured(data);
        Map<String, Map<String, Object>> objects = kind(unstructured.groupVersionKind());
        String name = (String) Unstructured.getNestedValue(data, "metadata", "name").orElse(null);
        Map<String, Object> old = name == null ? null : objects.get(name);
        if (create) {
            if (StrUtil.isEmpty(name)) {
                name = Unstructured.getNestedValue(data, "metadata", "generateName").orElse("") + RandomUtil.randomString(5);
                Unstructured.setNestedValue(data, name, "metadata", "name");
            } else if (old != null) {
                throw new IllegalStateException("Extension " + name + " already exists");
            }
            Unstructured.setNestedValue(data, Instant.now(), "metadata", "creationTimestamp");
            Unstructured.setNestedValue(data, 0L, "metadata", "version");
        } else {
            if (old == null) {
                throw new IllegalStateException("Extension " + name + " not found");
            }
            Long version = Unstructured.getNestedLong(old, "metadata", "version").orElse(0L);
            Long given = Unstructured.getNestedLong(data, "metadata", "version").orElse(version);
            if (!Objects.equals(version, given)) {
                throw new OptimisticLockingFailureException("Extension " + name + " was changed");
            }
            Unstructured.setNestedValue(data, version + 1, "metadata", "version");
        }
        objects.put(name, data);
        Unstructured stored = MAPPER.convertValue(data, Unstructured.class);
        Unstructured previous = old == null ? null : MAPPER.convertValue(old, Unstructured.class);
        notifyWatchers(watcher -> {
            if (previous == null) {
                watcher.onAdd(stored);
            } else {
                watcher.onUpdate(previous, stored);
            }
        });
        return (E) MAPPER.convertValue(data, extension.getClass());
    }

    @Override
    public <E extends Extension> void delete(E extension) {
        Unstructured unstructured = new Unstructured(MAPPER.convertValue(extension, Map.class));
        // Removes the entry at once and fires onDelete, whereas Halo's client only sets a deletion
        // timestamp and leaves removal to finalizers and its garbage collection.
        Map<String, Object> old = kind(unstructured.groupVersionKind()).remove(unstructured.getMetadata().getName());
        if (old != null) {
            Unstructured deleted = MAPPER.convertValue(old, Unstructured.class);
            notifyWatchers(watcher -> watcher.onDelete(deleted));
        }
    }

    private void notifyWatchers(Consumer<Watcher> event) {
        watchers.stream().filter(watcher -> !watcher.isDisposed()).forEach(event);
    }

    @Override
    public IndexedQueryEngine indexedQueryEngine() {
        return new IndexedQueryEngine() {
            @Override
            public ListResult<String> retrieve(GroupVersionKind gvk, ListOptions options, PageRequest page) {
                // Throws here, while Halo returns a page of matching names.
                throw new UnsupportedOperationException();
            }

            @Override
            public List<String> retrieveAll(GroupVersionKind gvk, ListOptions options, Sort sort) {
                // Ignores options and sort and returns every name of the kind in name order; Halo
                // filters and sorts by them.
                return new ArrayList<>(kind(gvk).keySet());
            }
        };
    }

    @Override
    public void watch(Watcher watcher) {
        watchers.add(watcher);
    }

    @Override
    public <E extends Extension> ListResult<E> list(Class<E> type, Predicate<E> predicate, Comparator<E> comparator,
        int page, int size) {
        // Throws, unlike Halo, which returns the filtered list one page at a time.
        throw new UnsupportedOperationException();
    }

    @Override
    public <E extends Extension> List<E> listAll(Class<E> type, ListOptions options, Sort sort) {
        // Throws, unlike Halo, which lists by the given options and sort.
        throw new UnsupportedOperationException();
    }

    @Override
    public <E extends Extension> ListResult<E> listBy(Class<E> type, ListOptions options, PageRequest page) {
        throw new UnsupportedOperationException();
    }
}
