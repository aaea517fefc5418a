/*
 * Exercises DselHPathStore through the HPathStore interface. Values are stored by exact path
 * string, mark and reset restore an earlier state, clear empties the store, and escaped characters
 * stay part of a step name. It also checks how HPathUtils.nextDotIndex finds the dot that ends the
 * first step.
 */
package org.talend.maplang.hpath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.talend.maplang.el.interpreter.api.DselHPathStore;

/**
 * The default value store of the expression language.
 */
class HPathStoreTest {

    @Test
    void keepsValuesByPathAndGoesBackToTheMark() {
        HPathStore store = new DselHPathStore();
        store.put("a.b[1]", 1);
        // A null value still counts as present, so contains is the way to tell it apart from a
        // missing path.
        store.put("$v", null);
        assertEquals(1, store.get("a.b[1]"));
        assertNull(store.get("a.b[2]"));
        assertTrue(store.contains("$v"));
        // Only exact paths are present: "a.b" is absent although "a.b[1]" was stored.
        assertFalse(store.contains("a.b"));

        // Changes after mark, both the put and the remove, are undone by reset.
        store.mark();
        store.put("a.b[1]", 2);
        store.remove("$v");
        assertEquals(2, store.get("a.b[1]"));
        store.reset();
        assertEquals(1, store.get("a.b[1]"));
        assertTrue(store.contains("$v"));

        store.clear();
        assertFalse(store.contains("a.b[1]"));
    }

    @Test
    void escapedCharactersStayPartOfTheStepName() {
        HPathStore store = new DselHPathStore();
        store.put("caf\\u00e9", 1);
        store.put("a\\.b", 2);
        assertNull(store.get("cafu00e9"));
        assertEquals(1, store.get("caf\\u00e9"));
        assertNull(store.get("a.b"));
        assertEquals(2, store.get("a\\.b"));
    }

    @Test
    void nextDotIndexSkipsBracketsAndEscapes() {
        // In "a[x.y].b" the dot at index 3 is inside brackets, so 6 is returned. In a\.b.c the
        // escaped dot at 2 is skipped, giving 4. With no dot the result is -1.
        assertEquals(6, HPathUtils.nextDotIndex("a[x.y].b"));
        assertEquals(4, HPathUtils.nextDotIndex("a\\.b.c"));
        assertEquals(-1, HPathUtils.nextDotIndex("abc"));
    }
}
