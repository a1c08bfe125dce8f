/*
 * Applies a 51-tap symmetric FIR filter to one lead's samples. It keeps the last 50 inputs between
 * calls, so consecutive frames filter as one continuous signal, and flush clears that history.
 */
package com.velneren.algorithm.dsp;

import com.velneren.algorithm.types.Ecg;

public class FirLpFilter implements BaseFilter {

    /**
     * The delay line holds ORDER past inputs, and PARA has ORDER + 1 taps, with PARA[0] for the
     * current sample.
     */
    public static final int ORDER = 50;
    private final float[] PARA = {0.0080741905f, 0.004607627f, -0.0018602795f, -0.009628035f, -0.016424838f, -0.02004159f, -0.01900478f, -0.013099299f, -0.003573187f, 0.007065966f, 0.01564502f, 0.019180056f, 0.015778229f, 0.0053416397f, -0.010138585f, -0.026816748f, -0.039743055f, -0.043981086f, -0.03583734f, -0.013902285f, 0.020368515f, 0.06270471f, 0.106726915f, 0.14517269f, 0.17137668f, 0.1806701f, 0.17137668f, 0.14517269f, 0.106726915f, 0.06270471f, 0.020368515f, -0.013902285f, -0.03583734f, -0.043981086f, -0.039743055f, -0.026816748f, -0.010138585f, 0.0053416397f, 0.015778229f, 0.019180056f, 0.01564502f, 0.007065966f, -0.003573187f, -0.013099299f, -0.01900478f, -0.02004159f, -0.016424838f, -0.009628035f, -0.0018602795f, 0.004607627f, 0.0080741905f};
    private float[] x = new float[ORDER];
    private float[] xTmp;
    private long startTime, stopTime;
    private int sps;


    public FirLpFilter() {
        //	Initialize the delay buffer to 0
        for (int m = 0; m < ORDER; m++) {
            x[m] = 0;
        }
        xTmp = new float[ORDER];
    }

    @Override
    public Ecg filter(Ecg ecgIn, float[] dataOut) {
        int length = ecgIn.getData().length;
        int[] dataOutInt = new int[length];
        this.sps = ecgIn.getSps();
        this.startTime = ecgIn.getStartTime();
        this.stopTime = ecgIn.getStopTime();


        //循环迭代计算
        int[] xIn = ecgIn.getData();
        // Each output is PARA[0] times the current input plus PARA[n+1] times the input n+1
        // samples back; dataOut must be at least the input length. For example, a first sample of
        // 1000 after a flush gives 8.07, truncated to 8.
        for (int m = 0; m < xIn.length; m++) {
            dataOut[m] = 0;
            for (int n = 0; n < ORDER; n++) {
                dataOut[m] = dataOut[m] + PARA[n + 1] * x[n];
            }

            dataOut[m] += PARA[0] * xIn[m];

            //浮点数截断为整数
            dataOutInt[m] = (int) dataOut[m];

            //延迟线右移一位，新数据放在首位
            System.arraycopy(x, 0, xTmp, 0, ORDER);
            // Copying through xTmp shifts the line by one, so the oldest sample falls off the end
            // before the new input goes to x[0].
            System.arraycopy(xTmp, 0, x, 1, ORDER - 1);
            x[0] = xIn[m];

        }

        // Type, times and rate pass through unchanged; only the data is replaced.
        return new Ecg(ecgIn.getType(), startTime, stopTime, sps, dataOutInt);
    }


    @Override
    public void flush() {
        this.x = new float[ORDER];
        //	Initialize the delay buffer to 0
        for (int m = 0; m < ORDER; m++) {
            x[m] = 0;
        }
    }

}
