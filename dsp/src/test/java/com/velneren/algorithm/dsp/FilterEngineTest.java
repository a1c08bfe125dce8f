/*
 * Checks that FilterEngine moves each frame from the raw queue to the filtered queue as the very
 * same object while started, leaves frames in the raw queue while stopped, and picks them up again
 * after a restart.
 */
package com.velneren.algorithm.dsp;

import com.velneren.algorithm.types.Ecg;
import org.junit.Test;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

public class FilterEngineTest {
    @Test
    public void movesRawFramesUnchangedWhileStarted() throws InterruptedException {
        BlockingQueue<Ecg> raw = new LinkedBlockingQueue<>(), filtered = new LinkedBlockingQueue<>();
        FilterEngine engine = new FilterEngine(raw, filtered);
        Ecg first = new Ecg(1, 0, 1000, 500, new int[]{1, 2, 3});
        raw.put(first);
        engine.startWork();
        // assertSame requires the identical object, so the engine may neither copy nor change the
        // frame here.
        assertSame(first, filtered.poll(5, TimeUnit.SECONDS));

        engine.stopWork();
        // The pause lets the engine act on the stop before the next frame arrives.
        Thread.sleep(100);
        Ecg second = new Ecg(1, 1000, 2000, 500, new int[]{4});
        raw.put(second);
        assertNull(filtered.poll(200, TimeUnit.MILLISECONDS));

        engine.startWork();
        // The frame queued while stopped is still waiting and is delivered once work starts again.
        assertSame(second, filtered.poll(5, TimeUnit.SECONDS));
        engine.stopWork();
    }
}
