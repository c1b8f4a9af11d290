/*
 * Checks that Utils.findArray returns the first index where a byte pattern occurs, or -1 when the
 * pattern is missing, empty or longer than the array.
 */
package com.dalvavia.g3;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilsTest {
    private static final byte[] ARRAY = {1, 2, 3, 2, 4};

    @Test
    public void findArrayGivesTheFirstIndexOrMinusOne() {
        assertEquals(0, Utils.findArray(ARRAY, new byte[]{1, 2}));
        // The 2 at index 1 is followed by 3, so only the 2 at index 3 starts a match.
        assertEquals(3, Utils.findArray(ARRAY, new byte[]{2, 4}));
        assertEquals(-1, Utils.findArray(ARRAY, new byte[]{2, 5}));
        assertEquals(-1, Utils.findArray(ARRAY, new byte[0]));
        assertEquals(-1, Utils.findArray(new byte[]{1, 2}, new byte[]{1, 2, 3}));
    }
}
