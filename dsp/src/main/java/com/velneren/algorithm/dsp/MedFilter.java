package com.velneren.algorithm.dsp;

import com.velneren.algorithm.types.Ecg;

import java.util.Arrays;

/**
 * 中值滤波器: running median of the last ORDER raw samples. The window is kept across calls, so
 * consecutive frames of one lead must go through the same instance.
 */
public class MedFilter implements BaseFilter {
    public static final int ORDER = 5;
    /**
     * x[0] holds the newest sample; zeros until ORDER samples have arrived.
     */
    private int[] x = new int[ORDER];
    private int[] xSorted = new int[ORDER];

    @Override
    public Ecg filter(Ecg ecgIn, float[] dataOut) {
        int[] xIn = ecgIn.getData();
        // dataOut is written per input sample, so it must be at least as long as the input.
        int[] dataOutInt = new int[xIn.length];

        for (int m = 0; m < xIn.length; m++) {
            //延迟线右移一位，新数据放在首位
            System.arraycopy(x, 0, x, 1, ORDER - 1);
            x[0] = xIn[m];

            System.arraycopy(x, 0, xSorted, 0, ORDER);
            Arrays.sort(xSorted);
            // ORDER >> 1 is 2, the middle of 5 sorted values. Early outputs include start-up
            // zeros; for example, a first positive sample gives 0.
            dataOutInt[m] = xSorted[ORDER >> 1];
            dataOut[m] = dataOutInt[m];
        }

        return new Ecg(ecgIn.getType(), ecgIn.getStartTime(), ecgIn.getStopTime(), ecgIn.getSps(), dataOutInt);
    }

    @Override
    public void flush() {
        x = new int[ORDER];
    }
}
