/*
 * Checks the static Ecg helpers: merge joins consecutive blocks of one type, multiplex interleaves
 * leads sample by sample and deplex splits them back, and each returns null on mismatched input.
 */
package com.velneren.algorithm.types;

import org.junit.Test;

import static org.junit.Assert.*;

public class EcgTest {
    @Test
    public void mergeJoinsBlocksOfOneType() {
        // Blocks of 0 to 10 and 10 to 20 ms join into one block of 0 to 20 ms.
        Ecg merged = Ecg.merge(new Ecg[]{new Ecg(1, 0, 10, 500, new int[]{1, 2}),
                new Ecg(1, 10, 20, 500, new int[]{3})});
        assertArrayEquals(new int[]{1, 2, 3}, merged.getData());
        assertEquals(0, merged.getStartTime());
        assertEquals(20, merged.getStopTime());
        assertEquals(500, merged.getSps());
        // Blocks of different types cannot be merged and give null.
        assertNull(Ecg.merge(new Ecg[]{new Ecg(1, 0, 10, 500, new int[1]), new Ecg(3, 10, 20, 500, new int[3])}));
    }

    @Test
    public void multiplexAndDeplexAreInverse() {
        Ecg a = new Ecg(1, 0, 10, 500, new int[]{1, 2}), b = new Ecg(1, 0, 10, 500, new int[]{3, 4});
        Ecg both = Ecg.multiplex(new Ecg[]{a, b});
        assertEquals(2, both.getType());
        // Samples alternate by lead: a[0], b[0], a[1], b[1].
        assertArrayEquals(new int[]{1, 3, 2, 4}, both.getData());
        Ecg[] leads = Ecg.deplex(both);
        assertArrayEquals(new int[]{1, 2}, leads[0].getData());
        assertArrayEquals(new int[]{3, 4}, leads[1].getData());
        // Each split lead is typed single and keeps the frame's times.
        assertEquals(Ecg.TYPE_SINGLE, leads[1].getType());
        assertEquals(10, leads[1].getStopTime());
        // Leads with different sample rates cannot be multiplexed and give null.
        assertNull(Ecg.multiplex(new Ecg[]{a, new Ecg(1, 0, 10, 1000, new int[]{3, 4})}));
    }
}
