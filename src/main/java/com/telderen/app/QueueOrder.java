package com.telderen.app;

import java.util.List;

/**
 * Reorders the play queue: the songs after the one playing.
 */
final class QueueOrder {
    /**
     * Returns the entry at index and takes it out together with every entry before it, so the
     * queue then holds only what followed the chosen song.
     */
    static <T> T consume(List<T> queue, int index) {
        // The index must be within the list, or get throws before anything is removed. For
        // example, [a, b, c, d] at index 2 returns c and leaves [d].
        T chosen = queue.get(index); queue.subList(0, index + 1).clear(); return chosen;
    }

    /**
     * Moves the entry at from to position to, shifting those between. Nothing changes, and false
     * is returned, when from equals to or either index is outside the list.
     */
    static <T> boolean move(List<T> queue, int from, int to) {
        if (from == to || from < 0 || to < 0 || from >= queue.size() || to >= queue.size()) return false;
        // After the removal, to indexes the shorter list, so the entry ends up exactly at to.
        queue.add(to, queue.remove(from)); return true;
    }
}
