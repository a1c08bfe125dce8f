/*
 * Builds test ECG as a sum of Gaussian waves per beat, with optional uniform noise between beats.
 * It then feeds the samples through DspEngineEx in one-second frames and collects every mark
 * posted. The marks helpers select marks by group, type and value.
 */
package com.velneren.algorithm.dsp;

import com.velneren.algorithm.types.Ecg;
import com.velneren.algorithm.types.EcgMark;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.IntToDoubleFunction;
import java.util.function.IntUnaryOperator;

/** Synthetic single-lead ECG at 500 sps in counts, fed to DspEngineEx in 1-second frames. */
final class Synth {
    static final int SPS = 500;
    static final int NORMAL = 0, PVC = 1, NO_P = 2, TALL_T = 3;

    /**
     * Gaussian with peak amplitude at center and standard deviation width, all in seconds relative
     * to the R wave.
     */
    private static double g(double t, double center, double width, double amplitude) {
        return amplitude * Math.exp(-0.5 * (t - center) * (t - center) / (width * width));
    }

    private static double beat(double t, int kind) {
        if (kind == PVC) {
            // A PVC is a broad negative then positive complex with a T wave and no P wave.
            return g(t, 0, 0.03, -5000) + g(t, 0.06, 0.03, 2500) + g(t, 0.32, 0.05, 1500);
        }
        double v = g(t, -0.025, 0.008, -800) + g(t, 0, 0.01, 7000) + g(t, 0.025, 0.008, -1500)
                + g(t, 0.28, 0.04, 1500);
        // NO_P drops the P wave at -0.16 s; TALL_T adds a narrow 6000-count wave at 0.25 s on top
        // of the normal T wave.
        return v + (kind == NO_P ? 0 : g(t, -0.16, 0.02, 700)) + (kind == TALL_T ? g(t, 0.25, 0.008, 6000) : 0);
    }

    /**
     * Beat i follows beat i-1 after rr(i) seconds and has shape kind(i); uniform noise of
     * noiseAmp counts lies between the beats from noiseFrom to noiseTo seconds.
     */
    static int[] ecg(int seconds, IntToDoubleFunction rr, IntUnaryOperator kind,
                     double noiseFrom, double noiseTo, int noiseAmp) {
        List<double[]> beats = new ArrayList<>();
        // Beats are placed up to one second past the end, so the P and Q waves of a beat just
        // after the last sample still reach it; rr(i + 1) is the gap after beat i.
        for (double t = 0.5; t < seconds + 1; ) {
            int i = beats.size();
            beats.add(new double[]{t, kind.applyAsInt(i)});
            t += rr.applyAsDouble(i + 1);
        }
        // A fixed seed makes the noise the same on every run.
        Random random = new Random(7);
        int[] samples = new int[seconds * SPS];
        for (int k = 0; k < samples.length; k++) {
            double t = (double) k / SPS, v = 0;
            boolean between = t >= noiseFrom && t < noiseTo;
            for (double[] b : beats) {
                v += beat(t - b[0], (int) b[1]);
                // Noise stays only where the sample lies outside every beat's span from -0.25 to
                // 0.45 s; with rr 1 s and beats at 0.5 and 1.5 s, t = 1.0 is noisy.
                between &= t - b[0] > 0.45 || t - b[0] < -0.25;
            }
            samples[k] = (int) (v + (between ? noiseAmp * (2 * random.nextDouble() - 1) : 0));
        }
        return samples;
    }

    static int[] ecg(int seconds, double rr, IntUnaryOperator kind) {
        // Equal noiseFrom and noiseTo leave no noisy span.
        return ecg(seconds, i -> rr, kind, 0, 0, 0);
    }

    static List<EcgMark> run(int[] samples) throws InterruptedException {
        // Integer.MAX_VALUE puts the gap after every frame, so there is none.
        return run(samples, Integer.MAX_VALUE);
    }

    /**
     * Feeds the samples as 1-second frames, contiguous but for a 100-second gap in time before
     * frame gapAt, and returns every mark posted.
     */
    static List<EcgMark> run(int[] samples, int gapAt) throws InterruptedException {
        BlockingQueue<Ecg> input = new LinkedBlockingQueue<>(), output = new LinkedBlockingQueue<>();
        BlockingQueue<EcgMark> marks = new LinkedBlockingQueue<>();
        new DspEngineEx(input, output, marks);
        // A trailing part of a second is not sent.
        int frames = samples.length / SPS;
        for (int s = 0; s < frames; s++) {
            int[] frame = new int[SPS];
            System.arraycopy(samples, s * SPS, frame, 0, SPS);
            // With gapAt = 3, frame 3 starts at 103000 ms instead of 3000.
            long start = s * 1000L + (s >= gapAt ? 100000 : 0);
            input.put(new Ecg(1, start, start + 1000, SPS, frame));
        }
        // Waiting for every filtered frame before reading the marks queue.
        for (int s = 0; s < frames; s++) {
            output.take();
        }
        return new ArrayList<>(marks);
    }

    static List<EcgMark> marks(List<EcgMark> marks, int typeGroup, int type) {
        List<EcgMark> found = new ArrayList<>();
        for (EcgMark mark : marks) {
            if (mark.getTypeGroup() == typeGroup && mark.getType() == type) {
                found.add(mark);
            }
        }
        return found;
    }

    static List<EcgMark> marks(List<EcgMark> marks, int typeGroup, int type, int value) {
        List<EcgMark> found = marks(marks, typeGroup, type);
        found.removeIf(mark -> mark.getValue() != value);
        return found;
    }
}
