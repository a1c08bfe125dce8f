import com.velneren.algorithm.dsp.DspEngineEx;
import com.velneren.algorithm.types.Ecg;
import com.velneren.algorithm.types.EcgMark;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Feeds 70 s of synthetic single-lead ECG (500 sps, 16-bit counts, 72 bpm) to DspEngineEx in
 * 1-second frames and prints every mark the engine posts.
 */
public class StreamExample {
    static double wave(double t, double center, double width, double amplitude) {
        return amplitude * Math.exp(-0.5 * (t - center) * (t - center) / (width * width));
    }

    public static void main(String[] args) throws InterruptedException {
        int sps = 500, seconds = 70;
        // 60 / 72 = 0.833 s between R peaks.
        double rr = 60.0 / 72;
        BlockingQueue<Ecg> input = new LinkedBlockingQueue<>();
        BlockingQueue<Ecg> output = new LinkedBlockingQueue<>();
        BlockingQueue<EcgMark> marks = new LinkedBlockingQueue<>();
        new DspEngineEx(input, output, marks);

        for (int s = 0; s < seconds; s++) {
            int[] data = new int[sps];
            for (int k = 0; k < sps; k++) {
                double t = s + (double) k / sps;
                // Rounding to the nearest multiple of rr means each sample carries only one beat.
                // At t = 0.5, round(0.6) = 1, so beat = -0.333 s.
                double beat = t - rr * Math.round(t / rr); // time from the nearest R wave
                data[k] = (int) (wave(beat, -0.16, 0.02, 700) + wave(beat, -0.025, 0.008, -800)
                        + wave(beat, 0, 0.01, 7000) + wave(beat, 0.025, 0.008, -1500)
                        + wave(beat, 0.28, 0.04, 1500));
            }
            // Each frame starts where the last one stopped, so the stream has no gaps.
            input.put(new Ecg(Ecg.TYPE_SINGLE, s * 1000L, (s + 1) * 1000L, sps, data));
        }
        // Every frame comes back filtered, after the marks it gave.
        for (int s = 0; s < seconds; s++) {
            output.take();
        }
        for (EcgMark mark : marks) {
            System.out.println("start " + mark.getStartTime() + " ms  type " + mark.getTypeGroup() + ","
                    + mark.getType() + "  value " + mark.getValue());
        }
        // Ends the JVM even if engine threads are still running.
        System.exit(0);
    }
}
