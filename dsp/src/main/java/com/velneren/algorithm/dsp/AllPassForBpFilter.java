/*
 * Filters ECG blocks with an order-7 recursive filter. Its past 7 inputs and outputs carry over
 * between filter calls, so consecutive blocks form one stream until flush clears that history.
 * Integer samples are scaled to ±4.74 before filtering and scaled back for the returned Ecg, while
 * dataOut receives the scaled float result.
 */
package com.velneren.algorithm.dsp;

import com.velneren.algorithm.types.Ecg;

/**
 * 全通滤波器
 */
public class AllPassForBpFilter implements BaseFilter{
	public static final int ORDER = 7;
	//滤波器参数
	private double[] PARA_NUM = {0.0159513641971843,0.0302612953216535,
									 0.00953394145276253,0.00136697182482585,0,0,0,0};	
	private double[] PARA_DEN = {1.0,0.003109702524926200,-0.000946986157622452,
									  -0.00243846312750525, -0.000985837842279943,
									  0.0000677763918872495, -0.000963304285863224,
									  -0.00195284775802518};
	/**
	 * x[0] and y[0] hold the previous input and output, and x[6] and y[6] hold the oldest.
	 */
	private double[] x = new double[ORDER];
	private double[] y;
	
	private long startTime;
	private long stopTime;
	private int sps;
	
	public AllPassForBpFilter(){
		for (int m = 0; m < ORDER; m++){
			x[m] = 0;
		}
		y = new double[ORDER];
		for (int m = 0; m < ORDER; m++){
			y[m] = 0;
		}
	}
	
	@Override
	public Ecg filter(Ecg ecgIn, float[] dataOut) {
		/* 接收数据 */
		int length = ecgIn.getData().length;
		// dataOut must match the input length: a shorter array overruns dataOutD, and a longer one
		// overruns dataOutInt.
		int[] dataOutInt = new int[length];
		double[] dataOutD = new double[dataOut.length];
		this.sps = ecgIn.getSps();
		long startTime = ecgIn.getStartTime();
		long stopTime = ecgIn.getStopTime();
		this.startTime += sps * length;
		this.stopTime = stopTime;
		int[] xIn = ecgIn.getData();
		/* 滤波 */
		for (int m = 0; m < xIn.length; m++){
			dataOutD[m] = 0;
			for (int n = 0; n < ORDER; n++){
				// Each output is PARA_NUM[0] times the current input, plus the weighted past
				// inputs, minus the weighted past outputs.
				dataOutD[m] = dataOutD[m]+PARA_NUM[n+1]*x[n]-PARA_DEN[n+1]*y[n];
			}
			// Input -32768 maps to -4.74 and 32767 maps to 4.74.
			dataOutD[m] += PARA_NUM[0] * (((double)xIn[m]+32768)/65535*9.48-4.74);

			// Shifting before storing the new sample keeps the history newest-first.
			for (int p = x.length-1; p > 0; p--){
				x[p] = x[p-1];
				y[p] = y[p-1];
			}
			x[0] = ((double)xIn[m]+32768)/65535*9.48-4.74;
			y[0] = dataOutD[m];
		}
		/* 类型转换 */
		for (int m = 0; m < dataOut.length; m++){
			dataOut[m] = (float)dataOutD[m];			
			// An output of 0.0 maps back to -0.5, which the int cast truncates to 0.
			dataOutInt[m] = (int)((dataOutD[m]+4.74)/9.48*65535-32768);
		}
		/* 返回滤波后的数据 */
		return new Ecg(ecgIn.getType(), startTime, stopTime, sps, dataOutInt);
	}

	@Override
	public void flush() {
		x = new double[ORDER];
		for (int m = 0; m < ORDER; m++){
			x[m] = 0;
		}
		y = new double[ORDER];
		for (int m = 0; m < ORDER; m++){
			y[m] = 0;
		}
	}
}
