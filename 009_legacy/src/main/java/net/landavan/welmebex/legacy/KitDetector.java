/*
 * Guesses which kit an inventory belongs to from a collection of item ids. detect normalizes the
 * ids into an InventorySummary of counts per id, then scores every kit with fixed item weights in
 * scores. It reports the top kit only when that kit reaches MIN_SCORE and leads the runner-up by
 * at least MIN_LEAD. DetectionResult carries the chosen kit name and its score, or no kit at all.
 */
package net.landavan.welmebex.legacy;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class KitDetector {
    private static final int MIN_SCORE = 4;
    private static final int MIN_LEAD = 2;
    /**
     * Added when a kit's defining item is present, so crystal with an end crystal or respawn
     * anchor, and mace with a mace, score far above their ordinary item weights.
     */
    private static final int SIGNATURE_BONUS = 20;

    private KitDetector() {
    }

    public static DetectionResult detect(Collection<String> itemIds) {
        if (itemIds == null || itemIds.isEmpty()) return DetectionResult.none();
        InventorySummary inventory = InventorySummary.from(itemIds);
        Map<String, Integer> scores = scores(inventory);
        // A single pass tracks the top two scores. A score equal to the current best falls into
        // the else branch and becomes secondScore, so any tie for first leaves a lead of 0 and no
        // result, whatever order the HashMap yields.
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
        // The winner needs a minimum score and a clear lead over the runner-up.
        return best == null || bestScore < MIN_SCORE || bestScore - secondScore < MIN_LEAD ? DetectionResult.none() : new DetectionResult(best, bestScore);
    }

    /**
     * Example: two splash potions, an ender pearl and a diamond sword score pot 11, nethpot 8 and
     * sword 4. The lead of 3 clears MIN_LEAD, so pot is detected.
     */
    private static Map<String, Integer> scores(InventorySummary inventory) {
        Map<String, Integer> scores = new HashMap<>();
        // countAny adds every occurrence of each listed id in the input, so two splash potions
        // count as 2. score adds its weight once, however many copies are present.
        int potions = inventory.countAny("potion", "splash_potion", "lingering_potion");
        int swords = inventory.countSuffix("_sword");
        int axes = inventory.countSuffix("_axe");
        int diamondArmor = inventory.countMaterialArmor("diamond");
        int netheriteArmor = inventory.countMaterialArmor("netherite");
        int compactArmor = diamondArmor + netheriteArmor;
        int water = inventory.countAny("water_bucket");
        int lava = inventory.countAny("lava_bucket");
        int golden = inventory.countAny("golden_apple");
        int enchanted = inventory.countAny("enchanted_golden_apple");
        int uhcConsumables = water + lava + golden + enchanted;

        // An end crystal alone scores 6 + 20 = 26.
        int crystal = inventory.score("end_crystal", 6) + inventory.score("obsidian", 4)
                + inventory.score("respawn_anchor", 5) + inventory.score("glowstone", 2);
        if (inventory.contains("end_crystal") || inventory.contains("respawn_anchor")) crystal += SIGNATURE_BONUS;
        scores.put("crystal", crystal);

        scores.put("nethpot", potions * 3 + inventory.score("ender_pearl", 2)
                + inventory.score("netherite_sword", 3) + netheriteArmor);
        scores.put("pot", potions * 3 + inventory.score("ender_pearl", 2)
                + inventory.score("diamond_sword", 3));
        scores.put("axe", axes * 4 + inventory.score("shield", 2)
                + inventory.score("crossbow", 1));
        scores.put("mace", inventory.contains("mace") ? SIGNATURE_BONUS + inventory.score("wind_charge", 3) : 0);
        // The bow weight drops from 5 to 2 when any UHC consumable is present, leaving such
        // inventories to uhc. Each occurrence of an arrow id adds 2.
        scores.put("bow", inventory.score("bow", uhcConsumables > 0 ? 2 : 5)
                + inventory.score("crossbow", 3) + inventory.arrowCount() * 2);
        // A golden apple, water and lava buckets, four diamond armor pieces and a bow give uhc 5 +
        // 3 + 3 + 4 + 2 = 17, while bow falls to 2 and sword gets 4. Armor adds at most 4 here and
        // in sword.
        scores.put("uhc", golden * 5 + enchanted * 7 + lava * 3 + water * 3
                + Math.min(4, compactArmor) + inventory.score("bow", 2)
                + inventory.score("fishing_rod", 1) + inventory.score("cobweb", 1));
        scores.put("smp", inventory.score("totem_of_undying", 4) + inventory.score("elytra", 3)
                + inventory.score("netherite_pickaxe", 2) + inventory.score("diamond_pickaxe", 1));
        scores.put("vanilla", Math.min(2, swords) + inventory.score("bow", 1)
                + inventory.score("shield", 1));
        scores.put("sword", swords * 3 + Math.min(4, compactArmor)
                + inventory.score("ender_pearl", 1));
        return scores;
    }

    private static final class InventorySummary {
        private final Map<String, Integer> counts;

        private InventorySummary(Map<String, Integer> counts) {
            this.counts = counts;
        }

        /**
         * Null and blank ids are skipped. Ids are lowercased and everything up to the first colon
         * is removed, so "minecraft:Diamond_Sword" counts as diamond_sword. An id ending in a
         * colon is kept whole.
         */
        static InventorySummary from(Collection<String> itemIds) {
            Map<String, Integer> counts = new HashMap<>();
            for (String rawId : itemIds) {
                if (rawId == null || rawId.trim().isEmpty()) {
                    continue;
                }
                String item = rawId.toLowerCase(Locale.ROOT);
                // Strip the namespace prefix, e.g. "minecraft:".
                int separator = item.indexOf(':');
                if (separator >= 0 && separator + 1 < item.length()) {
                    item = item.substring(separator + 1);
                }
                counts.merge(item, 1, Integer::sum);
            }
            return new InventorySummary(counts);
        }

        /**
         * Tries an exact id lookup first. Failing that, the keys sword and axe match any id ending
         * in _sword or _axe, and arrow also matches spectral_arrow and tipped_arrow.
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
                return counts.containsKey("arrow") || counts.containsKey("spectral_arrow") || counts.containsKey("tipped_arrow");
            }
            return false;
        }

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

        /**
         * Sums the counts of every id ending in the suffix. For example, _axe matches iron_axe but
         * not netherite_pickaxe, which ends in kaxe.
         */
        int countSuffix(String suffix) {
            int count = 0;
            for (Map.Entry<String, Integer> entry : counts.entrySet()) {
                if (entry.getKey().endsWith(suffix)) {
                    count += entry.getValue();
                }
            }
            return count;
        }

        int countMaterialArmor(String material) {
            return countAny(material + "_helmet", material + "_chestplate", material + "_leggings", material + "_boots");
        }

        int arrowCount() {
            return countAny("arrow", "spectral_arrow", "tipped_arrow");
        }

        private boolean suffix(String suffix) {
            for (String item : counts.keySet()) {
                if (item.endsWith(suffix)) {
                    return true;
                }
            }
            return false;
        }
    }

    public static final class DetectionResult {
        private final String category;
        private final int score;

        public DetectionResult(String category, int score) {
            this.category = category;
            this.score = score;
        }

        public String category() {
            return this.category;
        }

        public int score() {
            return this.score;
        }

        public static DetectionResult none() {
            return new DetectionResult(null, 0);
        }

        /**
         * False for none() and for any blank category, so callers can test this instead of
         * checking for null.
         */
        public boolean found() {
            return this.category != null && !this.category.trim().isEmpty();
        }
    }
}
