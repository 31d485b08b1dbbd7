/*
 * Tests QueueOrder's two in-place list edits. consume removes the entry at an index together with
 * every entry before it and returns that entry. move shifts one entry to a new index, or refuses
 * and leaves the list unchanged.
 */
package com.telderen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class QueueOrderTest {
    /**
     * Both helpers change this list, so each test relies on JUnit's fresh instance to start from a
     * b c d.
     */
    private final List<String> queue = new ArrayList<>(List.of("a", "b", "c", "d"));

    @Test public void consumeTakesTheEntryAndSkipsThoseBeforeIt() {
        assertEquals("c", QueueOrder.consume(queue, 2)); assertEquals(List.of("d"), queue);
        assertEquals("d", QueueOrder.consume(queue, 0)); assertTrue(queue.isEmpty());
    }

    @Test public void moveShiftsTheEntriesBetween() {
        // Taking a out of index 0 and putting it at index 2 moves b and c down one place.
        assertTrue(QueueOrder.move(queue, 0, 2)); assertEquals(List.of("b", "c", "a", "d"), queue);
        assertTrue(QueueOrder.move(queue, 3, 0)); assertEquals(List.of("d", "b", "c", "a"), queue);
    }

    @Test public void moveRefusesTheSamePlaceAndIndexesOutside() {
        assertFalse(QueueOrder.move(queue, 1, 1)); assertFalse(QueueOrder.move(queue, -1, 0)); assertFalse(QueueOrder.move(queue, 0, 4)); assertFalse(QueueOrder.move(queue, 4, 0));
        assertEquals(List.of("a", "b", "c", "d"), queue);
    }
}
