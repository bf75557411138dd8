/*
 * Guesses a duel kit from a collection of item IDs. detect first folds the IDs into an
 * InventorySummary of normalized ID counts. scores then gives every kit category a weighted score
 * from that summary, and detect keeps the winner only if it clears both MIN_SCORE and MIN_LEAD
 * over the runner-up. The winning key goes through PlayerStats.normalizeGamemode. All state is
 * local to each call, so nothing is shared between detections.
 */
package net.landavan.welmebex.client;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.landavan.welmebex.client.model.PlayerStats;

/** Infers a likely duel kit from the player's inventory. Conservative: when no category is clearly dominant, it
 *  reports nothing. */
public final class KitDetector {
    /** Minimum score the leading category must reach before we trust it at all. */
    private static final int MIN_SCORE = 4;
    /** The leader must beat the runner-up by this margin, otherwise the inventory is ambiguous. */
    private static final int MIN_LEAD = 2;
    /** A category-defining item alone is enough to be sure of the kit. */
    private static final int SIGNATURE_BONUS = 20;

    /**
     * Only static entry points; the class is never instantiated.
     */
    private KitDetector() {
    }

    /** Result of a detection; {@link #found} is false when nothing stands out enough to act on. */
    public record DetectionResult(String category, int score) {
        /**
         * A null category with score 0, which makes found() false.
         */
        public static DetectionResult none() {
            return new DetectionResult(null, 0);
        }

        /**
         * A blank category counts as not found, the same as null.
         */
        public boolean found() {
            return category != null && !category.isBlank();
        }
    }

    /**
     * Null or empty input returns none() without building a summary.
     */
    public static DetectionResult detect(Collection<String> itemIds) {
        if (itemIds == null || itemIds.isEmpty()) {
            return DetectionResult.none();
        }

        InventorySummary inventory = InventorySummary.from(itemIds);
        Map<String, Integer> scores = scores(inventory);

        // One pass tracks the top score and the runner-up; categories scoring 0 never become best,
        // so an all-zero map leaves best null. A score equal to the current best only raises
        // secondScore, so a tie at the top gives a lead of 0 and is rejected whatever order the
        // HashMap yields.
        String best = null;
        int bestScore = 0;
        int secondScore = 0;
        for (Map.Entry<String, Integer> entry : scores.entrySet()) {
            int score = entry.getValue();
            if (score > bestScore) {
                secondScore = bestScore;
                bestScore = score;
                best = entry.getKey();
            } else if (score > secondScore) {
                secondScore = score;
            }
        }

        // A lone diamond sword scores sword 3, pot 3 and vanilla 1. The best score of 3 is under
        // MIN_SCORE, so nothing is reported.
        if (best == null || bestScore < MIN_SCORE || (bestScore - secondScore) < MIN_LEAD) {
            // Example: two potions, an ender pearl and a diamond sword give pot 6+2+3=11, nethpot
            // 6+2=8, sword 3+1=4 and vanilla 1; the lead of 3 passes, so pot is reported with 11.
            return DetectionResult.none();
        }

        // The reported score is the raw winning score, not the lead.
        return new DetectionResult(PlayerStats.normalizeGamemode(best), bestScore);
    }

    /**
     * Puts one entry for each of the ten categories on every call, zeros included. Terms built
     * from count methods grow with each matching ID in the input, while score() terms add a flat
     * weight once the item is present at all.
     */
    private static Map<String, Integer> scores(InventorySummary inventory) {
        Map<String, Integer> scores = new HashMap<>();

        // Shared counts used by several categories.
        int potionCount = inventory.countAny("potion", "splash_potion", "lingering_potion");
        // Counts every ID ending in _sword, whatever its material.
        int swordCount = inventory.countSuffix("_sword");
        int axeCount = inventory.countSuffix("_axe");
        int diamondArmor = inventory.countMaterialArmor("diamond");
        int netheriteArmor = inventory.countMaterialArmor("netherite");
        int strongArmor = diamondArmor + netheriteArmor;
        int waterBuckets = inventory.countAny("water_bucket");
        int lavaBuckets = inventory.countAny("lava_bucket");
        int goldenApples = inventory.countAny("golden_apple");
        int enchantedGoldenApples = inventory.countAny("enchanted_golden_apple");
        // Used only to lower the bow weight below, so a bow in a UHC-style inventory leans toward
        // uhc.
        int uhcUtility = waterBuckets + lavaBuckets + goldenApples + enchantedGoldenApples;

        // End crystals and respawn anchors are the giveaway; every supporting piece still stacks.
        int crystalScore = inventory.score("end_crystal", 6)
                + inventory.score("obsidian", 4)
                + inventory.score("respawn_anchor", 5)
                + inventory.score("glowstone", 2);
        // A single end crystal already scores 6+20=26 here, far above any plausible runner-up.
        if (inventory.contains("end_crystal") || inventory.contains("respawn_anchor")) {
            crystalScore += SIGNATURE_BONUS;
        }
        scores.put("crystal", crystalScore);

        // Each netherite armour piece adds 1, which is what separates this from pot when the
        // potion counts are equal.
        scores.put("nethpot", potionCount * 3
                + inventory.score("ender_pearl", 2)
                + inventory.score("netherite_sword", 3)
                + netheriteArmor);

        scores.put("pot", potionCount * 3
                + inventory.score("ender_pearl", 2)
                + inventory.score("diamond_sword", 3));

        scores.put("axe", axeCount * 4
                + inventory.score("shield", 2)
                + inventory.score("crossbow", 1));

        // A single mace is enough to settle the kit.
        scores.put("mace", inventory.contains("mace")
                ? SIGNATURE_BONUS + inventory.score("wind_charge", 3)
                : 0);

        // Example: a bow and one arrow alone give bow 5+2=7, uhc 2 and vanilla 1, so bow wins by
        // 5. Adding a water bucket drops bow to 2+2=4 while uhc rises to 3+2=5, a lead of 1, so
        // nothing is reported.
        scores.put("bow", inventory.score("bow", uhcUtility > 0 ? 2 : 5)
                + inventory.score("crossbow", 3)
                + inventory.arrowCount() * 2);

        // UHC build: apples and buckets, plus bow, rod and cobwebs.
        scores.put("uhc", goldenApples * 5
                + enchantedGoldenApples * 7
                + lavaBuckets * 3
                + waterBuckets * 3
                + Math.min(4, strongArmor)
                + inventory.score("bow", 2)
                + inventory.score("fishing_rod", 1)
                + inventory.score("cobweb", 1));

        // SMP/survival build: totems, elytra and survival tools.
        scores.put("smp", inventory.score("totem_of_undying", 4)
                + inventory.score("elytra", 3)
                + inventory.score("netherite_pickaxe", 2)
                + inventory.score("diamond_pickaxe", 1));

        // Classic/vanilla PvP: just the essentials, with a deliberately low ceiling.
        scores.put("vanilla", Math.min(2, swordCount)
                + inventory.score("bow", 1)
                + inventory.score("shield", 1));

        // Armour is capped at 4 here as in uhc, so a full diamond and netherite set cannot
        // outweigh the swords themselves.
        scores.put("sword", swordCount * 3
                + Math.min(4, strongArmor)
                + inventory.score("ender_pearl", 1));

        return scores;
    }

    /**
     * Counts of normalized item IDs, one per occurrence in the input, not stack sizes.
     */
    private static final class InventorySummary {
        private final Map<String, Integer> counts;

        private InventorySummary(Map<String, Integer> counts) {
            this.counts = counts;
        }

        /**
         * Null and blank IDs are skipped. The rest are lowercased with Locale.ROOT and stripped up
         * to the first colon, so "minecraft:Diamond_Sword" becomes "diamond_sword". A trailing
         * colon keeps the ID whole, and duplicates add up.
         */
        static InventorySummary from(Collection<String> itemIds) {
            Map<String, Integer> counts = new HashMap<>();
            for (String rawId : itemIds) {
                if (rawId == null || rawId.isBlank()) {
                    continue;
                }
                String item = rawId.toLowerCase(Locale.ROOT);
                int separator = item.indexOf(':');
                if (separator >= 0 && separator + 1 < item.length()) {
                    item = item.substring(separator + 1);
                }
                counts.merge(item, 1, Integer::sum);
            }
            return new InventorySummary(counts);
        }

        /**
         * Exact keys are checked first; "sword", "axe" and "arrow" also match any ID with that
         * suffix or any arrow variant.
         */
        boolean contains(String itemKey) {
            if (counts.containsKey(itemKey)) {
                return true;
            }
            if ("sword".equals(itemKey)) {
                return suffix("_sword");
            }
            if ("axe".equals(itemKey)) {
                return suffix("_axe");
            }
            if ("arrow".equals(itemKey)) {
                return counts.containsKey("arrow")
                        || counts.containsKey("spectral_arrow")
                        || counts.containsKey("tipped_arrow");
            }
            return false;
        }

        /**
         * The weight is added once, no matter how many copies are present.
         */
        int score(String itemKey, int weight) {
            return contains(itemKey) ? weight : 0;
        }

        int countAny(String... itemKeys) {
            int count = 0;
            for (String itemKey : itemKeys) {
                count += counts.getOrDefault(itemKey, 0);
            }
            return count;
        }

        int countSuffix(String suffix) {
            int count = 0;
            for (Map.Entry<String, Integer> entry : counts.entrySet()) {
                if (entry.getKey().endsWith(suffix)) {
                    count += entry.getValue();
                }
            }
            return count;
        }

        /**
         * Sums the four armour slots of one material, so a full set counts 4.
         */
        int countMaterialArmor(String material) {
            return countAny(
                    material + "_helmet",
                    material + "_chestplate",
                    material + "_leggings",
                    material + "_boots"
            );
        }

        int arrowCount() {
            return countAny("arrow", "spectral_arrow", "tipped_arrow");
        }

        /**
         * True if any key ends with the suffix; used for the sword and axe aliases.
         */
        private boolean suffix(String suffix) {
            for (String item : counts.keySet()) {
                if (item.endsWith(suffix)) {
                    return true;
                }
            }
            return false;
        }
    }
}
