/*
 * Applies a 5th-order IIR high-pass filter to raw int ECG samples. The last ORDER inputs and
 * outputs are carried in x and y across filter calls, so blocks join into one stream until flush
 * clears them. Unlike the band-pass filter, samples are used without rescaling.
 */
package com.velneren.algorithm.dsp;

import com.velneren.algorithm.types.Ecg;

public class IirHpFilter implements BaseFilter {
    public final static int ORDER = 5;	        // 5
    /**
     * These multiply inputs, and PARA_DEN multiplies past outputs; each needs ORDER+1 entries for
     * the n+1 indexing.
     */
    double PARA_NUM[] = {0.991503619388577, -4.95750586475979, 9.91499949736668,
            -9.91499949736668, 4.95750586475979, -0.991503619388577
    };
    double PARA_DEN[] = {1.0, -4.98292236108079, 9.93184742623476,
            -9.89800719317062, 4.93216155528329, -0.983079427260649
    };
    private double x[] = new double[ORDER];             // 输入序列。x[0]代表前一个点，x[1]代表前第二个点，...
    private double y[];                                     // 输出序列。y[0]代表前一个点，y[1]代表前第二个点，...
    private long startTime;
    private long stopTime;
    private int sps;

    public IirHpFilter() {
        for (int m = 0; m < ORDER; m++)
            x[m] = 0.0;
        y = new double[ORDER];
        for (int m = 0; m < ORDER; m++)
            y[m] = 0.0;
    }

    @Override
    public Ecg filter(Ecg ecgIn, float[] dataOut) {
        int lengthIn = ecgIn.getData().length;
        int dataOutInt[] = new int[lengthIn];
        // Input and dataOut must be the same length, because the sample loop and the copy loop
        // each index by one of them.
        double dataOutD[] = new double[dataOut.length];

        this.sps = ecgIn.getSps();
        long startTime = ecgIn.getStartTime();
        long stopTime = ecgIn.getStopTime();
        this.startTime += sps * lengthIn;
        this.stopTime = stopTime;

        int[] xIn = ecgIn.getData();

        for (int m = 0; m < xIn.length; m++) {
            dataOutD[m] = 0.0;
            for (int n = 0; n < ORDER; n++) {
                // Each output adds the weighted past inputs and subtracts the weighted past
                // outputs, with index 0 holding the previous sample. The current input is added
                // below.
                dataOutD[m] += PARA_NUM[n + 1] * x[n] - PARA_DEN[n + 1] * y[n];
            }
            dataOutD[m] += PARA_NUM[0] * xIn[m];

            // 更新x、y
            for (int p = x.length - 1; p > 0; p--) {
                x[p] = x[p - 1];
                y[p] = y[p - 1];
            }
            x[0] = xIn[m];
            y[0] = dataOutD[m];
        }
        for (int m = 0; m < dataOut.length; m++) {
            dataOut[m] = (float) dataOutD[m];
            // The cast truncates toward zero, so -3.7 becomes -3, while dataOut keeps the
            // fractional value.
            dataOutInt[m] = (int) dataOutD[m];
        }
        return new Ecg(ecgIn.getType(), startTime, stopTime, sps, dataOutInt);
    }

    @Override
    public void flush() {
        // Gives the next block the same zero history that a new instance starts with.
        x = new double[ORDER];
        for (int m = 0; m < ORDER; m++)
            x[m] = 0.0;
        y = new double[ORDER];
        for (int m = 0; m < ORDER; m++)
            y[m] = 0.0;
    }
}
