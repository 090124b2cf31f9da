/*
 * Checks that a StringPair equals a Pair<String, String> with the same name and value and has the
 * same hash. Swapping the values or changing one breaks equality, two all-null pairs are equal, a
 * String never equals a pair, and toString gives "(name, value)".
 */
package org.melberia.android.pair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class PairTest {
    @Test
    public void pairsAreEqualByBothValues() {
        StringPair pair = new StringPair("tag", "sky");
        assertEquals("tag", pair.getName());
        assertEquals("sky", pair.getValue());
        assertEquals(new Pair<String, String>("tag", "sky"), pair);
        assertEquals(new Pair<String, String>("tag", "sky").hashCode(), pair.hashCode());
        assertNotEquals(new StringPair("tag", "sea"), pair);
        assertNotEquals(new StringPair("sky", "tag"), pair);
        assertEquals(new Pair<String, Integer>(null, null), new Pair<String, Integer>(null, null));
        assertNotEquals(new Pair<String, String>(null, "sky"), pair);
        assertFalse(pair.equals("tag=sky"));
        assertEquals("(tag, sky)", pair.toString());
    }
}
