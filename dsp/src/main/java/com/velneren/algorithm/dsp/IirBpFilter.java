/*
 * Runs a 12th-order IIR band-pass filter over blocks of ECG samples. The last ORDER inputs and
 * outputs are kept in x and y, so successive filter calls continue one stream, and flush clears
 * that history. Samples are scaled from the int range into ±4.74 before filtering. The int copy is
 * scaled back, while dataOut gets the unscaled double results as floats.
 */
package com.velneren.algorithm.dsp;

import com.velneren.algorithm.types.Ecg;

/**
 * 12阶IIR带通滤波器。
 */
public class IirBpFilter implements BaseFilter {
    public final static int ORDER = 12;         // 12
    /**
     * These multiply the inputs, and PARA_DEN multiplies past outputs;
     * both tables hold ORDER+1 entries.
     */
    private double PARA_NUM[] = {
            1.01262893348249e-05, 0.0, -6.07577360089491e-05,
            0.0, 0.000151894340022373, 0.0,
            -0.000202525786696497, 0.0, 0.000151894340022373,
            0.0, -6.07577360089491e-05, 0.0,
            1.01262893348249e-05
    };
    /**
     * PARA_DEN[0] is never read. The loop starts at index 1 and the sum is not divided by it,
     * which holds only because it is 1.0.
     */
    private double PARA_DEN[] = {
            1.0, -11.1657792501446, 57.4830014797906,
            -180.452687097956, 384.779026006868, -587.172906468684,
            657.585124446059, -544.592834812396, 331.022635084772,
            -144.019296062949, 42.571394460655, -7.67613562476248,
            0.638457838747958
    };

    private double x[] = new double[ORDER];             // 输入序列。x[0]代表前一个点，x[1]代表前第二个点，...
    private double y[];                                     // 输出序列。y[0]代表前一个点，y[1]代表前第二个点，...
    private long startTime;
    private long stopTime;
    private int sps;

    public IirBpFilter() {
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
        // dataOut must match the input length, since the sample loop indexes dataOutD by input
        // position and the copy loop indexes dataOutInt by output position.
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
                dataOutD[m] += PARA_NUM[n + 1] * x[n] - PARA_DEN[n + 1] * y[n];
            }
            // This maps -32768 to -4.74 and 32767 to 4.74. The same mapping is stored into x[0]
            // below so the history matches this term.
            dataOutD[m] += PARA_NUM[0] * ((xIn[m] + 32768.0) / 65535.0 * 9.48 - 4.74);

            // 更新x、y
            for (int p = x.length - 1; p > 0; p--) {
                // Shifts the history one step, freeing index 0 for the newest sample and dropping
                // the oldest.
                x[p] = x[p - 1];
                y[p] = y[p - 1];
            }
            x[0] = ((xIn[m] + 32768.0) / 65535.0 * 9.48 - 4.74);
            y[0] = dataOutD[m];
        }
        for (int m = 0; m < dataOut.length; m++) {
            dataOut[m] = (float) dataOutD[m];
            // Inverse of the input scaling, truncated by the cast: an output of 0.0 gives 32767.5
            // - 32768 = -0.5, which becomes 0.
            dataOutInt[m] = (int) ((dataOutD[m] + 4.74) / 9.48 * 65535.0 - 32768.0);
        }
        // The returned block keeps the input's type, rate and start and stop times.
        return new Ecg(ecgIn.getType(), startTime, stopTime, sps, dataOutInt);
    }

    @Override
    public void flush() {
        x = new double[ORDER];
        for (int m = 0; m < ORDER; m++)
            x[m] = 0.0;
        y = new double[ORDER];
        for (int m = 0; m < ORDER; m++)
            y[m] = 0.0;
    }
}
