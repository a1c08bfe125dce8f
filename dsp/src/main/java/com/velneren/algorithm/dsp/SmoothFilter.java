/*
 * Removes baseline drift with two cascaded moving-average stages: the first subtracts a 151-sample
 * mean from its centre sample, and the second subtracts a 301-sample mean from that result.
 * Running sums add each new value and subtract the oldest. Both windows persist across calls until
 * flush zeros them, so the output lags the input by 75 + 150 = 225 samples.
 */
package com.velneren.algorithm.dsp;

import com.velneren.algorithm.types.Ecg;

import java.util.LinkedList;
import java.util.List;

public class SmoothFilter implements BaseFilter{
	//定义数据缓冲区
	List<Float> x;
	List<Float> x_;
	float sumData = 0.0f;
	float sumData_ = 0.0f;
	private long startTime;
	private long stopTime;
	//过滤器参数
	public static final int ORDER = 150;
	public static final int ORDER_ = ORDER<<1;
	private int sps;

	
	public SmoothFilter() {
		x = new LinkedList<Float>();
		for (int m = 0; m < ORDER; m++) {
			x.add(0.0f);
		}
		x_ = new LinkedList<Float>();
		for (int m = 0; m < ORDER_; m++) {
			x_.add(0.0f);
		}
	}
	@Override
	public Ecg filter(Ecg ecgIn,float[] meanOut) {
		int length = ecgIn.getData().length;
		sps = ecgIn.getSps();
		int[] xInt = ecgIn.getData();
		int[] dataOut = new int[length];
		
		startTime = ecgIn.getStartTime();
		stopTime = ecgIn.getStopTime();
		//滑动窗滤波
		float tempa;
		for (int m = 0; m < length; m++) {
			x.add(Float.valueOf(xInt[m]));
			sumData += xInt[m];
			// The 151-sample mean is subtracted from the middle sample, index 75. The array meanOut
			// receives the mean and must be at least as long as the input.
			tempa = x.get(ORDER>>1) - sumData / (ORDER + 1);
			meanOut[m] =sumData / (ORDER + 1);	
			// The oldest value is subtracted only after the mean is taken, so the sum covers
			// exactly the 151 values in the list.
			sumData -= x.get(0);
			x.remove(0);
			
			// At this point x_ holds 301 values, so index ORDER (150) is its centre and ORDER_ + 1
			// is the divisor.
			x_.add(tempa);
			sumData_ += tempa;
			tempa = x_.get(ORDER) - sumData_ / (ORDER_ + 1);
			dataOut[m] = (int)tempa;
			sumData_ -= x_.get(0);
			x_.remove(0);
		}
		return new Ecg(ecgIn.getType(), startTime, stopTime, sps, dataOut);
	}
	@Override
	public void flush() {
		sumData = 0.0f;
		sumData_ = 0.0f;
		x = new LinkedList<Float>();
		for (int m = 0; m < ORDER; m++) {
			x.add(0.0f);
		}
		x_ = new LinkedList<Float>();
		for (int m = 0; m < ORDER_; m++) {
			x_.add(0.0f);
		}
	}
}
