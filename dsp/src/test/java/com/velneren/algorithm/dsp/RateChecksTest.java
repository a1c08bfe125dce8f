/*
 * Feeds R-wave times in milliseconds to the three beat checks and checks when each returns a mark
 * and what value and time span the mark carries.
 */
package com.velneren.algorithm.dsp;

import com.velneren.algorithm.types.EcgMark;
import org.junit.Test;

import static org.junit.Assert.*;

public class RateChecksTest {
    @Test
    public void heartRateTrimsOutliersOnceThirteenBeatsAreHeld() {
        HRCheck check = new HRCheck();
        long r = 1000;
        // A single R wave gives no interval yet, so no mark.
        assertNull(check.hrCheck(r));
        EcgMark mark = null;
        for (int i = 0; i < 12; i++) {
            // Ten intervals of 800 ms, then two of 400 ms.
            r += i < 10 ? 800 : 400;
            mark = check.hrCheck(r);
            if (i == 10) {
                // untrimmed: 10 intervals of 800 and one of 400
                assertEquals(79, mark.getValue());
            }
        }
        // After 12 intervals, 75 bpm equals 60000 / 800, so the two 400 ms intervals no longer
        // count.
        assertEquals(75, mark.getValue());
        // The mark spans from the first R wave passed to the last.
        assertEquals(1000, mark.getStartTime());
        assertEquals(r, mark.getStopTime());
        // A call right after the mark, with no new interval, yields nothing.
        assertNull(check.hrCheck(r));
    }

    @Test
    public void irregularRateIsFlaggedOverThirteenBeats() {
        ABEcgCheck steady = new ABEcgCheck(), irregular = new ABEcgCheck();
        long r = 0;
        for (int i = 0; i < 13; i++) {
            assertNull(steady.abCheck(i * 800L));
            // Intervals alternate 600 and 1000 ms, so the first irregular beat falls at 600.
            r += i % 2 == 0 ? 600 : 1000;
            EcgMark mark = irregular.abCheck(r);
            // Only the thirteenth beat, i == 12, brings a mark.
            assertEquals(i == 12, mark != null);
            if (mark != null) {
                assertEquals(12, mark.getValue());
                // The start is the time of the first beat given to this checker.
                assertEquals(600, mark.getStartTime());
            }
        }
    }

    @Test
    public void fiveAtrialBeatsInARowGiveFibrillation() {
        FibDetection fib = new FibDetection();
        long r = 10000;
        for (int i = 0; i < 4; i++) {
            assertNull(fib.fibDect(0.5f, 2, r += 500, 0));
        }
        // A beat with different arguments breaks the run of four.
        assertNull(fib.fibDect(0.8f, 0, r += 800, 0));
        for (int i = 0; i < 4; i++) {
            assertNull(fib.fibDect(0.5f, 2, r += 500, 0));
        }
        EcgMark mark = fib.fibDect(0.5f, 2, r += 500, 0);
        assertEquals(32, mark.getValue());
        assertEquals(r, mark.getStopTime());
        // Five beats 500 ms apart span 2000 ms, so the mark starts at the first beat of the new
        // run.
        assertEquals(r - 2000, mark.getStartTime());
    }
}
