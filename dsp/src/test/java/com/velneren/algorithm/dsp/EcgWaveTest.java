/*
 * Checks how EcgWave and EcgWaveBR collect timed sample blocks: a block that continues the last
 * stop time with the same settings is appended, while a gap in time, a new rate or a new lead
 * count starts the buffer over.
 */
package com.velneren.algorithm.dsp;

import com.velneren.algorithm.dsp.types.EcgWave;
import com.velneren.algorithm.dsp.types.EcgWaveBR;
import org.junit.Test;

import java.util.Arrays;
import java.util.LinkedList;

import static org.junit.Assert.*;

public class EcgWaveTest {
    @Test
    public void ecgWaveAppendsContiguousBlocksAndStartsOverOnAGap() {
        EcgWave wave = new EcgWave(100);
        wave.addData(0, 10, 1, 500, new float[]{1, 2});
        wave.addData(10, 20, 1, 500, new float[]{3});
        assertEquals(Arrays.asList(1f, 2f, 3f), wave.getData());
        assertEquals(0, wave.getStartTime());
        assertEquals(20, wave.getStopTime());
        // Starting over replaces the list, so the reference taken before still holds the three old
        // samples.
        LinkedList<Float> old = wave.getData();
        wave.addData(30, 40, 1, 500, new float[]{4});
        assertEquals(Arrays.asList(4f), wave.getData());
        assertEquals(30, wave.getStartTime());
        assertEquals(3, old.size());
        wave.addData(40, 50, 1, 1000, new float[]{5});
        assertEquals(Arrays.asList(5f), wave.getData());
    }

    @Test
    public void ecgWaveBRTrimsItsHeadAndFlushes() {
        EcgWaveBR wave = new EcgWaveBR(100);
        wave.addData(0, 10, 1, 500, new float[]{1, 2, 3});
        wave.addData(10, 20, 1, 500, new float[]{4});
        wave.addData(20, 30, 3, 500, new float[]{5, 6, 7, 8});
        assertEquals(20, wave.getStartTime());
        wave.trimHead(4);
        assertEquals(4, wave.getData().size());
        // After the two trims, only 7 and 8 remain.
        wave.trimHead(2);
        assertEquals(Arrays.asList(7f, 8f), wave.getData());
        wave.flush();
        assertTrue(wave.getData().isEmpty());
        // flush empties the buffer and sets sps to -1, so the next block starts a new wave at 30.
        assertEquals(-1, wave.getSps());
        wave.addData(30, 40, 3, 500, new float[]{9});
        assertEquals(Arrays.asList(9f), wave.getData());
        assertEquals(30, wave.getStartTime());
    }
}
