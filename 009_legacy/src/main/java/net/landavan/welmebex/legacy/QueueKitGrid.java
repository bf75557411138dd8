/*
 * Pages kits through a three-by-two tile grid: the page math maps a page and slot to an item
 * index, and slotAt maps a mouse position to a slot.
 */
package net.landavan.welmebex.legacy;

/** Version-independent geometry and paging rules for the legacy queue picker. */
final class QueueKitGrid {
    static final int COLUMNS = 3;
    static final int ROWS = 2;
    static final int PAGE_SIZE = COLUMNS * ROWS;

    private QueueKitGrid() {}

    static int pageCount(int itemCount) {
        int safe = Math.max(0, itemCount);
        // Widening to long keeps the round-up from overflowing; zero items still gives one page,
        // and 7 items give (7+5)/6 = 2 pages.
        return Math.max(1, (int) (((long) safe + PAGE_SIZE - 1L) / PAGE_SIZE));
    }

    static int clampPage(int page, int itemCount) {
        // Out-of-range pages are pulled back into range, so page 5 with 7 items becomes page 1.
        return Math.max(0, Math.min(page, pageCount(itemCount) - 1));
    }

    static int firstIndex(int page, int itemCount) {
        return clampPage(page, itemCount) * PAGE_SIZE;
    }

    /** Returns the item for a slot on the current page, or -1 for an empty slot. */
    static int itemIndex(int page, int slot, int itemCount) {
        if (slot < 0 || slot >= PAGE_SIZE) {
            return -1;
        }
        int item = firstIndex(page, itemCount) + slot;
        // Page 1 of 7 items holds only item 6, so slot 1 maps to 7 and returns -1.
        return item < itemCount ? item : -1;
    }

    static int slotAt(int mouseX, int mouseY, int originX, int firstRowY, int secondRowY,
            int tileWidth, int tileHeight, int gap) {
        if (tileWidth <= 0 || tileHeight <= 0 || gap < 0) {
            return -1;
        }
        for (int slot = 0; slot < PAGE_SIZE; slot++) {
            int column = slot % COLUMNS;
            int row = slot / COLUMNS;
            int left = originX + column * (tileWidth + gap);
            int top = row == 0 ? firstRowY : secondRowY;
            if (mouseX >= left && mouseX < left + tileWidth && mouseY >= top && mouseY < top + tileHeight) {
                return slot;
            }
        }
        return -1;
    }
}
