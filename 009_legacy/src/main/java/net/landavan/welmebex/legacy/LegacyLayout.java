/*
 * Scales vertical offsets and control heights by 0.82 or 0.90 in compact mode, and maps a mouse Y
 * to a row index.
 */
package net.landavan.welmebex.legacy;

/** Small deterministic layout calculations for low-height 1.8-style windows. */
final class LegacyLayout {
    private LegacyLayout() {}

    static int centerY(int screenHeight, int normalOffset, boolean compact) {
        int offset = compact ? Math.round(normalOffset * 0.82F) : normalOffset;
        return screenHeight / 2 + offset;
    }

    static int topY(int normalTop, boolean compact) {
        return compact ? Math.round(normalTop * 0.82F) : normalTop;
    }

    static int controlHeight(int height, boolean compact) {
        return compact ? Math.max(16, Math.round(height * 0.90F)) : height;
    }

    /**
     * Returns -1 above top, past the last row, or for non-positive sizes. With top 50 and rows 12
     * high, mouseY 75 gives row 2.
     */
    static int visibleRow(int mouseY, int top, int rowHeight, int rowCount) {
        if (rowHeight <= 0 || rowCount <= 0 || mouseY < top) return -1;
        int row = (mouseY - top) / rowHeight;
        return row < rowCount ? row : -1;
    }
}
