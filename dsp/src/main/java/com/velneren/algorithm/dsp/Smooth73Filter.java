/*
 * Smooths ECG samples with a seven-point weighted window whose weights -2, 3, 6, 7, 6, 3, -2 sum
 * to 21 (ORDER + 14). It carries the last six samples between calls so that blocks join up, and
 * each output is centred three samples back; flush restores the six zeros.
 */
package com.velneren.algorithm.dsp;

import com.velneren.algorithm.types.Ecg;

import java.util.LinkedList;
import java.util.List;

public class Smooth73Filter implements BaseFilter{
	private long startTime;
	private long stopTime;
	//过滤器参数
	public static final int ORDER = 7;
	private int sps;
	List<Float>temp = new LinkedList<Float>();
	
	public Smooth73Filter(){
		for (int m = 0; m < 6; m++) {
			temp.add(0.0f);
		}
	}
	
	@Override
	public Ecg filter(Ecg ecgIn,float[] dataOut) {
		int length = ecgIn.getData().length;
		sps = ecgIn.getSps();
		int[] xInt = ecgIn.getData();
		int[] dataOutInt = new int[length];
		startTime = ecgIn.getStartTime();
		stopTime = ecgIn.getStopTime();
		for (int m = 0; m < length; m++) {
			temp.add(Float.valueOf(xInt[m]));
			// The list holds seven samples here, newest last, and removing the oldest afterwards
			// brings it back to six. dataOut must be at least as long as the input.
			dataOut[m] = (-2 * (temp.get(0) + temp.get(6)) + 3 * (temp.get(1) + temp.get(5)) + 6 * (temp.get(2) + temp.get(4)) + 7 * temp.get(3)) / (ORDER + 14);
			dataOutInt[m]=(int) dataOut[m];
			temp.remove(0);
		}
		return new Ecg(ecgIn.getType(), startTime, stopTime, sps, dataOutInt);
	}

	@Override
	public void flush() {
		temp = new LinkedList<Float>();
		for (int m = 0; m < 6; m++) {
			temp.add(0.0f);
		}
	}
	
}
