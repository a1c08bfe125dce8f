/*
 * Runs every filter over a test signal once whole and once in two halves on one instance, so that
 * any state a filter keeps across calls must carry over exactly. It also checks that flush makes a
 * filter start over and that frame metadata passes through unchanged. A last test checks the
 * median filter on a lone spike and a broad peak.
 */
package com.velneren.algorithm.dsp;

import com.velneren.algorithm.types.Ecg;
import org.junit.Test;

import java.util.function.Supplier;

import static org.junit.Assert.*;

public class FiltersTest {
    private static final int N = 600;

    /**
     * Each supplier builds a new instance, so the whole pass, the split pass and the post-flush
     * pass can be compared from the same starting state.
     */
    @SuppressWarnings("unchecked")
    private static final Supplier<BaseFilter>[] FILTERS = new Supplier[]{
            MedFilter::new, FirLpFilter::new, IirHpFilter::new, IirNotchFilter::new, IirBpFilter::new,
            SmoothFilter::new, Smooth73Filter::new, AllPassForBpFilter::new};

    /**
     * Each sample depends only on its absolute index k, so any block equals the same slice of the
     * whole signal; it adds a 4000-count spike every 50 samples.
     */
    private static int[] signal(int from, int to) {
        int[] x = new int[to - from];
        for (int k = from; k < to; k++) {
            x[k - from] = (int) (3000 * Math.sin(k / 7.0) + 1000 * Math.sin(k / 61.0)) + (k % 50 == 0 ? 4000 : 0);
        }
        return x;
    }

    private static int[] filter(BaseFilter filter, int from, int to) {
        Ecg out = filter.filter(new Ecg(1, from, to, 500, signal(from, to)), new float[to - from]);
        assertEquals(1, out.getType());
        assertEquals(from, out.getStartTime());
        assertEquals(to, out.getStopTime());
        assertEquals(500, out.getSps());
        return out.getData();
    }

    @Test
    public void eachFilterKeepsStateAcrossBlocksAndFlushStartsOver() {
        for (Supplier<BaseFilter> make : FILTERS) {
            int[] whole = filter(make.get(), 0, N);
            BaseFilter filter = make.get();
            int[] first = filter(filter, 0, N / 2);
            int[] second = filter(filter, N / 2, N);
            for (int k = 0; k < N; k++) {
                // With N = 600, index 300 is compared with second[0], the first sample of the
                // second block.
                assertEquals(whole[k], k < N / 2 ? first[k] : second[k - N / 2]);
            }
            filter.flush();
            assertArrayEquals(whole, filter(filter, 0, N));
            // Sample 100 must differ from the input, so a filter that passed data through
            // untouched would fail.
            assertNotEquals(signal(0, N)[100], whole[100]);
        }
    }

    @Test
    public void medianRemovesASpikeAndKeepsABroadPeak() {
        // One 9000-count spike at sample 20 and a triangle from 50 to 89 rising 100 per sample to
        // 7000 at sample 70.
        int[] x = new int[100];
        x[20] = 9000;
        for (int k = 50; k < 90; k++) {
            x[k] = 7000 - Math.abs(70 - k) * 100;
        }
        float[] out = new float[100];
        // Times 0 to 200 ms at 500 sps span the 100 samples.
        int[] y = new MedFilter().filter(new Ecg(1, 0, 200, 500, x), out).getData();
        assertEquals(0, y[20] + y[21] + y[22]);
        // The input at 72 is 6800; 6900 is the input at 69 and 71, so the output keeps the peak
        // shape but is not a copy of the same index.
        assertEquals(6900, y[72]);
        // The float buffer passed in receives the same output value.
        assertEquals(6900f, out[72], 0);
    }
}
