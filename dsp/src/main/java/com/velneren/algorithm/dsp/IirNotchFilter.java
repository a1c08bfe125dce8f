/*
 * Applies an IIR notch filter blockwise to int ECG samples. The last ORDER inputs and outputs are
 * kept in x and y across filter calls until flush resets them. Results come back both as floats in
 * dataOut and as truncated ints in a new Ecg.
 */
package com.velneren.algorithm.dsp;

import com.velneren.algorithm.types.Ecg;

/**
 * 20阶IIR陷波数字滤波器
 */
public class IirNotchFilter implements BaseFilter {
    public final static int ORDER = 20;	        // 20
    /**
     * Only the first and last entries of each table are nonzero. Each output is therefore 0.969
     * times the current input, minus 0.969 times the input 20 samples back, plus 0.938 times the
     * output 20 samples back.
     */
    double PARA_NUM[] = {0.968979151360103, 0.000000000000000, 0.000000000000000,
            0.000000000000000, 0.000000000000000, 0.000000000000000,
            0.000000000000000, 0.000000000000000, 0.000000000000000,
            0.000000000000000, 0.000000000000000, 0.000000000000000,
            0.000000000000000, 0.000000000000000, 0.000000000000000,
            0.000000000000000, 0.000000000000000, 0.000000000000000,
            0.000000000000000, 0.000000000000000, -0.968979151360103
    };
    double PARA_DEN[] = {1.000000000000000, 0.000000000000000, 0.000000000000000,
            0.000000000000000, 0.000000000000000, 0.000000000000000,
            0.000000000000000, 0.000000000000000, 0.000000000000000,
            0.000000000000000, 0.000000000000000, 0.000000000000000,
            0.000000000000000, 0.000000000000000, 0.000000000000000,
            0.000000000000000, 0.000000000000000, 0.000000000000000,
            0.000000000000000, 0.000000000000000, -0.937958302720205
    };
    private double x[] = new double[ORDER];             // 输入序列。x[0]代表前一个点，x[1]代表前第二个点，...
    private double y[];                                     // 输出序列。y[0]代表前一个点，y[1]代表前第二个点，...
    private long startTime;
    private long stopTime;
    private int sps;

    public IirNotchFilter() {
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
        // dataOut must be as long as the input, because dataOutD is indexed by input position and
        // dataOutInt by output position.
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
                // Worked case from zero history with a single input of 1: the output is 0.969,
                // then zeros until the 21st sample, where -0.969 + 0.938 × 0.969 gives about
                // -0.060.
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
            // Truncates toward zero, so small negative outputs such as -0.06 become 0.
            dataOutInt[m] = (int) dataOutD[m];
        }

        return new Ecg(ecgIn.getType(), startTime, stopTime, sps, dataOutInt);
    }

    @Override
    public void flush() {
        // Clears both histories, so the next block starts as if from a new instance.
        x = new double[ORDER];
        for (int m = 0; m < ORDER; m++)
            x[m] = 0.0;
        y = new double[ORDER];
        for (int m = 0; m < ORDER; m++)
            y[m] = 0.0;
    }
}
