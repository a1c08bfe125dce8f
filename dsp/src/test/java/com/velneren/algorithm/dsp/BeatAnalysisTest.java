/*
 * Checks beat measurement, the rhythm check, end-to-end classification and premature atrial
 * detection on synthetic data with known answers.
 */
package com.velneren.algorithm.dsp;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

public class BeatAnalysisTest {
    @Test
    public void analyzeBeatFindsQrsAndTheBeatBounds() {
        int[] beat = new int[100];
        for (int i = 0; i < 100; i++) {
            // A sum of Gaussians, a narrow 1000-high R at 40, a small P at 24 and a broad T at 65,
            // puts the QRS bounds and the beat limits at known places.
            beat[i] = (int) (1000 * Math.exp(-0.5 * (i - 40) * (i - 40) / 2.25)
                    + 200 * Math.exp(-0.5 * (i - 65) * (i - 65) / 25.0)
                    + 100 * Math.exp(-0.5 * (i - 24) * (i - 24) / 4.0));
        }
        int[] detect = new ANALBEAT().AnalyzeBeat(beat);
        assertEquals(40, detect[3]);
        assertEquals(1000, detect[4]);
        assertTrue(detect[1] > 30 && detect[1] < 40);
        assertTrue(detect[2] > 40 && detect[2] < 50);
        // P onset before the P wave at 24, T end after the T wave at 65
        assertEquals(21, detect[0]);
        assertEquals(77, detect[13]);

        // steep rise, then a fall that lasts to the end of the beat
        for (int i = 0; i < 100; i++) {
            beat[i] = i < 35 ? 0 : i <= 40 ? 1000 * (i - 35) : 5000 - 50 * (i - 40);
        }
        // Here the fall never levels off, and the QRS offset must land at 95.
        assertEquals(95, new ANALBEAT().AnalyzeBeat(beat)[2]);
    }

    @Test
    public void rhythmCheckLearnsThenFlagsShortIntervalsAndBigeminy() {
        RYTHMCHK rhythm = new RYTHMCHK();
        rhythm.ResetRhythmChk();
        int[] classes = new int[5];
        for (int i = 0; i < 4; i++) {
            // Four 160-sample intervals give 13 three times while learning, then 1; a 100-sample
            // interval then counts as premature (5).
            classes[i] = rhythm.RhythmChk(160);
        }
        classes[4] = rhythm.RhythmChk(100);
        assertArrayEquals(new int[]{13, 13, 13, 1, 5}, classes);

        rhythm.ResetRhythmChk();
        int bigeminy = 0;
        for (int i = 0; i < 14; i++) {
            // Alternating 100 and 220 intervals must report bigeminy on exactly one of the 14
            // calls.
            rhythm.RhythmChk(i % 2 == 0 ? 100 : 220);
            bigeminy += rhythm.IsBigeminy();
        }
        assertEquals(1, bigeminy);
    }

    @Test
    public void firstBeatAfterResetIsUnknownThenNormal() {
        BeatDectAndClassify detector = new BeatDectAndClassify();
        detector.beatClassify(0, true);
        int[] samples = Synth.ecg(12, 60.0 / 72, i -> Synth.NORMAL);
        List<Integer> types = new ArrayList<>();
        for (int sample : samples) {
            Beats beat = detector.beatClassify(sample, false);
            if (beat.delay != 0) {
                types.add(beat.beatType);
            }
        }
        assertTrue(types.size() >= 10);
        // The first reported beat is unknown while templates are still being learned.
        assertEquals(13, (int) types.get(0));
        assertEquals(1, (int) types.get(types.size() - 1));
    }

    @Test
    public void prematureBeatOfTheDominantShapeIsAtrial() {
        PafDetect paf = new PafDetect();
        for (int i = 0; i < 3; i++) {
            assertEquals(0, paf.pafDect(800, 0, 1));
        }
        // Only three intervals are stored, so there is no mean yet and 500 is kept as normal; the
        // eight 800s that follow push it out.
        assertEquals(0, paf.pafDect(500, 0, 1));
        for (int i = 0; i < 8; i++) {
            assertEquals(0, paf.pafDect(800, 0, 1));
        }
        // A mean of 800 gives a limit of 800 - 200 = 600; 500 falls below it on the dominant
        // shape, returns 2 and stays out of the history.
        assertEquals(2, paf.pafDect(500, 0, 1));
        assertEquals(1, paf.pafDect(500, 1, 0));
        assertEquals(0, paf.pafDect(500, 0, 0));
        assertEquals(0, paf.pafDect(790, 0, 1));
    }
}
