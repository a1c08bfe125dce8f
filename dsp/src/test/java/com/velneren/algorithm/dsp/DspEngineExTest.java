/*
 * Runs DspEngineEx end to end. Frames go into the input queue, filtered frames come out of the
 * output queue, and analysis results arrive as EcgMark objects. Streams from Synth set the rate,
 * the beat shapes, premature beats, noise or a fibrillation-like sine. Each test then checks the
 * count, value and timing of the marks it picks out with the marks helper.
 */
package com.velneren.algorithm.dsp;

import com.velneren.algorithm.types.Ecg;
import com.velneren.algorithm.types.EcgMark;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static com.velneren.algorithm.dsp.Synth.*;
import static org.junit.Assert.*;

public class DspEngineExTest {
    private static final double RR72 = 60.0 / 72;
    /** The engine's filters delay lead 0 by about half a second. */
    private static final long FILTER_DELAY_MS = 510;

    @Test
    public void filteredStreamKeepsLeadsTimesAndSps() throws InterruptedException {
        for (int sps : new int[]{500, 1000}) {
            BlockingQueue<Ecg> input = new LinkedBlockingQueue<>(), output = new LinkedBlockingQueue<>();
            new DspEngineEx(input, output, new LinkedBlockingQueue<>());
            for (int s = 0; s < 2; s++) {
                // Each rate gets two 1-s frames of two interleaved leads: lead 0 alternates 5000
                // and 0, and lead 1 is all zero.
                int[] data = new int[2 * sps];
                for (int k = 0; k < sps; k += 2) {
                    data[2 * k] = 5000;
                }
                input.add(new Ecg(2, s * 1000L, s * 1000L + 1000, sps, data));
            }
            for (int s = 0; s < 2; s++) {
                Ecg ecg = output.poll(5, TimeUnit.SECONDS);
                assertEquals(2, ecg.getType());
                assertEquals(s * 1000L, ecg.getStartTime());
                assertEquals(s * 1000L + 1000, ecg.getStopTime());
                assertEquals(sps, ecg.getSps());
                assertEquals(2 * sps, ecg.getData().length);
                Ecg[] leads = Ecg.deplex(ecg);
                // Lead 0 must still carry signal at its last sample, while the all-zero lead 1
                // must come out unchanged.
                assertNotEquals(0, leads[0].getData()[sps - 1]);
                assertArrayEquals(new int[sps], leads[1].getData());
            }
        }
    }

    @Test
    public void gapInTimeRestartsTheWarmUp() throws InterruptedException {
        List<EcgMark> marks = run(ecg(75, RR72, i -> NORMAL), 45);
        assertFalse(marks.isEmpty());
        for (EcgMark mark : marks) {
            assertTrue(mark.getStopTime() < 100000);
        }
        // no interval spans the gap once analysis resumes
        List<EcgMark> after = run(ecg(130, RR72, i -> NORMAL), 45);
        assertTrue(marks(after, 2, 1).size() > 40);
        for (EcgMark mark : after) {
            // Each mark must lie wholly before or wholly after 100 s; marks of type 1 read 72 and
            // the rest read 16.
            assertTrue(mark.getType() <= 2 && mark.getStartTime() < 100000 == mark.getStopTime() < 100000);
            assertEquals(mark.getType() == 1 ? 72 : 16, mark.getValue(), 1);
        }
    }

    @Test
    public void twoEnginesAnalyseTheirOwnStreams() throws InterruptedException {
        BlockingQueue<Ecg> inA = new LinkedBlockingQueue<>(), inB = new LinkedBlockingQueue<>();
        BlockingQueue<Ecg> outA = new LinkedBlockingQueue<>(), outB = new LinkedBlockingQueue<>();
        BlockingQueue<EcgMark> marksA = new LinkedBlockingQueue<>(), marksB = new LinkedBlockingQueue<>();
        new DspEngineEx(inA, outA, marksA);
        new DspEngineEx(inB, outB, marksB);
        int[] a = ecg(70, RR72, i -> NORMAL), b = ecg(70, 60.0 / 45, i -> NORMAL);
        for (int s = 0; s < 70; s++) {
            inA.put(new Ecg(1, s * 1000L, s * 1000L + 1000, SPS, Arrays.copyOfRange(a, s * SPS, s * SPS + SPS)));
            inB.put(new Ecg(1, s * 1000L, s * 1000L + 1000, SPS, Arrays.copyOfRange(b, s * SPS, s * SPS + SPS)));
        }
        // Taking all 70 output frames from both engines waits until both have processed their
        // input before the marks are read.
        for (int s = 0; s < 70; s++) {
            outA.take();
            outB.take();
        }
        List<EcgMark> hrA = marks(new ArrayList<>(marksA), 2, 1), hrB = marks(new ArrayList<>(marksB), 2, 1);
        assertTrue(hrA.size() > 25 && hrB.size() > 15);
        assertTrue(marks(new ArrayList<>(marksA), 2, 5).isEmpty());
        // Each engine reports only its own stream's rate, 72 or 45.
        hrA.forEach(mark -> assertEquals(72, mark.getValue(), 1));
        hrB.forEach(mark -> assertEquals(45, mark.getValue(), 1));
    }

    @Test
    public void steadyRhythmGivesHeartRateAndBreathingOnly() throws InterruptedException {
        List<EcgMark> marks = run(ecg(70, RR72, i -> NORMAL));
        List<EcgMark> hr = marks(marks, 2, 1);
        assertTrue(hr.size() > 25);
        for (EcgMark mark : hr) {
            assertEquals(72, mark.getValue(), 1);
        }
        // (n + 2) / 3 is n/3 rounded up: 28 heart-rate marks must come with 10 of the second kind,
        // and no other marks may appear.
        assertEquals((hr.size() + 2) / 3, marks(marks, 2, 2, 16).size());
        assertEquals(hr.size() + (hr.size() + 2) / 3, marks.size());
    }

    @Test
    public void fastAndSlowRatesAreMarked() throws InterruptedException {
        List<EcgMark> fast = run(ecg(60, 60.0 / 130, i -> NORMAL));
        List<EcgMark> hr = marks(fast, 2, 1);
        // Marks at or below 105 are dropped before counting; each remaining fast-rate mark must
        // pair with one (2, 5, 10) mark.
        hr.removeIf(mark -> mark.getValue() <= 105);
        assertTrue(hr.size() > 30);
        assertEquals(hr.size(), marks(fast, 2, 5, 10).size());
        List<EcgMark> slow = run(ecg(70, 60.0 / 45, i -> NORMAL));
        assertTrue(marks(slow, 2, 5, 11).size() > 15);
        assertEquals(marks(slow, 2, 1).size(), marks(slow, 2, 5, 11).size());
    }

    @Test
    public void prematureWideBeatsAreMarkedPvc() throws InterruptedException {
        // Beats 7, 15, ... are PVC-shaped at 0.6 RR and followed by a 1.4 RR pause, so each 8-beat
        // cycle still lasts 8 RR, 6.67 s.
        int[] samples = ecg(100, i -> i % 8 == 7 ? 0.6 * RR72 : i % 8 == 0 ? 1.4 * RR72 : RR72,
                i -> i % 8 == 7 ? PVC : NORMAL, 0, 0, 0);
        List<EcgMark> pvc = marks(run(samples), 2, 5, 2);
        // PVCs fall every 8 beats, 6.67 s apart, from 6 s on; about 60 s are analysed.
        assertTrue(pvc.size() >= 8);
        for (EcgMark mark : pvc) {
            // Worked case: a mark ending at 6000 + 510 + 6667 ms gives beats = 1.0; every mark
            // must sit within 0.03 of a whole cycle.
            double beats = (mark.getStopTime() - FILTER_DELAY_MS - 6000) / (8 * RR72 * 1000);
            assertEquals(Math.round(beats), beats, 0.03);
        }
    }

    @Test
    public void noiseBetweenBeatsIsMarked() throws InterruptedException {
        List<EcgMark> marks = run(ecg(100, i -> 1.0, i -> NORMAL, 60, 80, 2500));
        // Noise marks must all end between 60 and 81 s, and the noise must produce none of the PVC
        // marks.
        List<EcgMark> noise = marks(marks, 2, 3, 0);
        assertTrue(noise.size() >= 15);
        for (EcgMark mark : noise) {
            assertTrue(mark.getStopTime() > 60000 && mark.getStopTime() < 81000);
        }
        assertTrue(marks(marks, 2, 5, 2).isEmpty());
    }

    @Test
    public void detectionInsideThePreviousBeatIsMarkedNoBeat() throws InterruptedException {
        List<EcgMark> marks = run(ecg(70, RR72, i -> i % 5 == 4 ? TALL_T : NORMAL));
        List<EcgMark> notBeat = marks(marks, 2, 3, 1);
        assertTrue(notBeat.size() >= 5);
        for (EcgMark mark : notBeat) {
            assertEquals(250, mark.getStopTime() - mark.getStartTime(), 30);
        }
    }

    @Test
    public void flatLineHasNoBeat() throws InterruptedException {
        assertTrue(run(new int[60 * SPS]).isEmpty());
    }

    @Test
    public void prematureNormalBeatsAreMarkedAtrial() throws InterruptedException {
        // Every tenth beat keeps the normal shape but comes at 0.6 RR, shorter than three quarters
        // of the normal interval, so it must be marked atrial and never PVC.
        int[] samples = ecg(100, i -> i % 10 == 9 ? 0.6 * RR72 : i % 10 == 0 ? 1.4 * RR72 : RR72,
                i -> NORMAL, 0, 0, 0);
        List<EcgMark> marks = run(samples);
        assertTrue(marks(marks, 2, 5, 3).size() >= 5);
        assertTrue(marks(marks, 2, 5, 2).isEmpty());
    }

    @Test
    public void randomIntervalsWithoutPWavesGiveAtrialFibrillation() throws InterruptedException {
        // A fixed seed makes the random intervals, 0.4 to 1.0 s here, repeat from run to run.
        Random random = new Random(3);
        List<EcgMark> marks = run(ecg(240, i -> 0.4 + 0.6 * random.nextDouble(), i -> NO_P, 0, 0, 0));
        assertFalse(marks(marks, 2, 5, 32).isEmpty());
    }

    @Test
    public void irregularRateIsMarked() throws InterruptedException {
        Random random = new Random(5);
        List<EcgMark> marks = run(ecg(70, i -> 0.6 + 0.4 * random.nextDouble(), i -> NORMAL, 0, 0, 0));
        assertTrue(marks(marks, 2, 5, 12).size() > 5);
    }

    @Test
    public void fastSineAfterNormalRhythmIsVentricularFibrillation() throws InterruptedException {
        int[] samples = ecg(130, RR72, i -> NORMAL);
        for (int k = 100 * SPS; k < samples.length; k++) {
            // From 100 s on, a 6.5 Hz sine of amplitude 6000 replaces the beats.
            samples[k] = (int) (6000 * Math.sin(2 * Math.PI * 6.5 * k / SPS));
        }
        List<EcgMark> vf = marks(run(samples), 2, 5, 25);
        assertTrue(vf.size() >= 9);
        // 4-s windows; the buffer keeps the last half window, so with 1-s frames the next starts 3 s on
        for (int n = 0; n < vf.size(); n++) {
            assertEquals(4000, vf.get(n).getStopTime() - vf.get(n).getStartTime());
            assertEquals(n == 0 ? 99000 : vf.get(n - 1).getStartTime() + 3000, vf.get(n).getStartTime(), n == 0 ? 1000 : 0);
        }
    }
}
