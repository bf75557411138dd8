/*
 * Computes one 64-bit fingerprint of everything the font reload reads, so a caller can tell
 * whether any font input changed. It lists every resource stack under the font directories, scans
 * each JSON definition for references, and looks up referenced files that sit outside those
 * folders. It then hashes each stack entry's path, pack id and bytes. Any failure yields 0, and
 * BYPASS is a per-thread flag that starts false.
 */
package net.landavan.welmebex.perf;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.landavan.welmebex.perf.core.FontInputs;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Hashes the inputs of the font reload: every file in the font folders plus the
 * files their JSON definitions name outside of them.
 */
public final class FontReuse {

    public static final ThreadLocal<Boolean> BYPASS = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private FontReuse() {
    }

    /** @return the fingerprint of the font inputs, or 0 if they could not be read */
    public static long fingerprint(ResourceManager manager) {
        long start = System.nanoTime();
        try {
            // A TreeMap keeps identifiers sorted, so the hash sees files in the same order on
            // every run whatever order the listing returns; a later directory replaces an earlier
            // one's entry for the same id.
            Map<Identifier, List<Resource>> files = new TreeMap<>();
            for (String dir : FontInputs.DIRECTORIES) {
                files.putAll(manager.listResourceStacks(dir, path -> true));
            }
            // Files named by the font definitions but living outside the font folders.
            TreeMap<Identifier, List<Resource>> named = new TreeMap<>();
            for (Map.Entry<Identifier, List<Resource>> entry : files.entrySet()) {
                if (!entry.getKey().getPath().endsWith(".json"))
                    continue;
                for (Resource resource : entry.getValue()) {
                    String json;
                    try (InputStream in = resource.open()) {
                        json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    }
                    for (String ref : FontInputs.references(json)) {
                        Identifier id = Identifier.tryParse(ref);
                        // Ids already collected are skipped so no stack is fetched or hashed
                        // twice, and empty stacks for missing resources are left out.
                        if (id != null && !files.containsKey(id) && !named.containsKey(id)) {
                            List<Resource> stack = manager.getResourceStack(id);
                            if (!stack.isEmpty())
                                named.put(id, stack);
                        }
                    }
                }
            }
            // Named files are merged only after the loop, because adding to files while iterating
            // its entry set would throw ConcurrentModificationException.
            files.putAll(named);
            FontInputs.Fingerprint fp = new FontInputs.Fingerprint();
            for (Map.Entry<Identifier, List<Resource>> entry : files.entrySet()) {
                for (Resource resource : entry.getValue()) {
                    try (InputStream in = resource.open()) {
                        // Every pack's copy of a file is hashed with its pack id, so a changed
                        // override or pack order changes the fingerprint.
                        fp.add(entry.getKey().toString(), resource.sourcePackId(), in.readAllBytes());
                    }
                }
            }
            long value = fp.value();
            PerfClientMod.trace(String.format("font: inputs hashed, %d files (%d named outside the font folders), %.1f MB, %.1f ms",
                    fp.files(), named.size(), fp.bytes() / 1e6, (System.nanoTime() - start) / 1e6));
            return value;
        } catch (Exception | LinkageError error) {
            PerfClientMod.trace("font: inputs not hashed, fonts are reloaded: " + error);
            return 0L;
        }
    }
}
