// Stand-in for the game's ResourceManager: the resources of the selected packs, by id.
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.resources.Identifier;

public interface ResourceManager {
    /** The top resource of each id under {@code path} that passes the filter. */
    Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter);

    /** Every pack's resource of each id under {@code path} that passes the filter, bottom pack first. */
    Map<Identifier, List<Resource>> listResourceStacks(String path, Predicate<Identifier> filter);

    /** Every pack's resource of one id, bottom pack first. */
    List<Resource> getResourceStack(Identifier id);

    /** The top pack's resource of one id, or empty when no pack has it. */
    default Optional<Resource> getResource(Identifier id) {
        List<Resource> stack = getResourceStack(id);
        return stack.isEmpty() ? Optional.empty() : Optional.of(stack.get(stack.size() - 1));
    }
}
