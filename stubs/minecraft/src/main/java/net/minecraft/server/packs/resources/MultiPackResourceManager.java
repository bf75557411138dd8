// Stand-in for the game's MultiPackResourceManager: the resources of pack folders (assets/<namespace>/<path>), later packs on top.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;

public class MultiPackResourceManager implements ResourceManager {
    private final List<Path> packs;

    public MultiPackResourceManager(List<Path> packs) {
        this.packs = List.copyOf(packs);
    }

    @Override
    public Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter) {
        Map<Identifier, Resource> top = new TreeMap<>();
        listResourceStacks(path, filter).forEach((id, stack) -> top.put(id, stack.get(stack.size() - 1)));
        return top;
    }

    @Override
    public Map<Identifier, List<Resource>> listResourceStacks(String path, Predicate<Identifier> filter) {
        Map<Identifier, List<Resource>> found = new TreeMap<>();
        for (Path pack : packs) {
            Path assets = pack.resolve("assets");
            if (!Files.isDirectory(assets)) {
                continue;
            }
            try (Stream<Path> namespaces = Files.list(assets)) {
                for (Path namespace : namespaces.toList()) {
                    Path dir = namespace.resolve(path);
                    if (!Files.isDirectory(dir)) {
                        continue;
                    }
                    try (Stream<Path> files = Files.walk(dir)) {
                        // Every regular file becomes a resource here, .mcmeta files included, and
                        // paths are not checked as ids; the game treats .mcmeta files as metadata
                        // of the resource beside them and skips invalid paths.
                        for (Path file : files.filter(Files::isRegularFile).toList()) {
                            Identifier id = Identifier.fromNamespaceAndPath(namespace.getFileName().toString(),
                                    namespace.relativize(file).toString().replace('\\', '/'));
                            if (filter.test(id)) {
                                found.computeIfAbsent(id, k -> new ArrayList<>()).add(resource(pack, file));
                            }
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return found;
    }

    @Override
    public List<Resource> getResourceStack(Identifier id) {
        List<Resource> stack = new ArrayList<>();
        for (Path pack : packs) {
            Path file = pack.resolve("assets").resolve(id.getNamespace()).resolve(id.getPath());
            if (Files.isRegularFile(file)) {
                stack.add(resource(pack, file));
            }
        }
        return stack;
    }

    private static Resource resource(Path pack, Path file) {
        return new Resource(pack.getFileName().toString(), file);
    }
}
