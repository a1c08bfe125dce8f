/*
 * Holds a block of ECG samples with its start and stop times and its sampling rate, and converts
 * between single-lead and multi-lead layouts. merge joins consecutive blocks end to end in time.
 * multiplex interleaves parallel single-lead blocks into one block whose type is the channel
 * count, and deplex splits such a block back into TYPE_SINGLE blocks. All three return new Ecg
 * objects.
 */
package com.velneren.algorithm.types;

public class Ecg
{
	/**
	 * The type also serves as the channel count that deplex uses to de-interleave data, so 1, 3
	 * and 12 mean that many interleaved leads.
	 */
	public static final int TYPE_SINGLE = 1;
	public static final int TYPE_THREE = 3;
	public static final int TYPE_FULL = 12;
	
	int type;
	long startTime;
	long stopTime;
	int sps;
	int[] data;
	
	public Ecg(int type, long startTime, long stopTime, int sps, int[] data) 
	{
		super();
		this.type = type;
		this.startTime = startTime;
		this.stopTime = stopTime;
		this.sps = sps;
		this.data = data;
	}
	
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public long getStartTime() {
		return startTime;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	public long getStopTime() {
		return stopTime;
	}
	public void setStopTime(long stopTime) {
		this.stopTime = stopTime;
	}
	public int getSps() {
		return sps;
	}
	public void setSps(int sps) {
		this.sps = sps;
	}
	public int[] getData() {
		return data;
	}
	public void setData(int[] data) {
		this.data = data;
	}


	/**
	 * Appends the data arrays in array order. Start time comes from the first block, stop time
	 * from the last, and sps from the first. For example, lengths 3 and 5 give an 8-sample result.
	 * It returns null if any type differs from the first, and needs at least one element.
	 */
	public static Ecg merge(Ecg[] ecgs) {
		int sizeData = 0;
		long startTime = -1;
		long stopTime = -1;
		int type = -1;
		int ecgLen = ecgs.length;
		for (int m = 0; m < ecgLen; m++) {
			sizeData += ecgs[m].data.length;
			if (m == 0) {
				startTime = ecgs[m].startTime;
				type = ecgs[m].type;
			} else {
				if (type != ecgs[m].type)
					return null;
			}
		}
		stopTime = ecgs[ecgLen - 1].stopTime;
		int[] data = new int[sizeData];
		int startPos = 0;
		for (int m = 0; m < ecgLen; m++) {
			System.arraycopy(ecgs[m].data, 0, data, startPos,
					ecgs[m].data.length);
			startPos += ecgs[m].data.length;
		}
		return new Ecg(ecgs[0].type, startTime, stopTime, ecgs[0].sps, data);
	}
	
	/**
	 * Takes start, stop, sps and length from the first block and requires every later block to
	 * match all four, otherwise it returns null.
	 */
	public static Ecg multiplex(Ecg[] ecgs) {
		long startTime = -1, stopTime = -1;
		int sps = -1, length = -1;
		
		boolean isConsistent = true;
		for (int m = 0; m < ecgs.length; m++) {
			if (startTime < 0 || stopTime < 0 || sps < 0 || length < 0) {
				startTime = ecgs[m].startTime;
				stopTime = ecgs[m].stopTime;
				sps = ecgs[m].sps;
				length = ecgs[m].data.length;
			} else {
				if (startTime != ecgs[m].startTime
						|| stopTime != ecgs[m].stopTime
						|| sps != ecgs[m].sps
						|| length != ecgs[m].data.length) {
					isConsistent = false;
					break;
				}
				
			}
		}
		if (!isConsistent)
			return null;
		
		int[] data = new int[length * ecgs.length];

		// Sample-major interleave: index m*count+n holds sample m of channel n. For example,
		// A=[a0,a1] and B=[b0,b1] become [a0,b0,a1,b1].
		for (int m = 0; m < length; m++) {
			for (int n = 0; n < ecgs.length; n++) {
				data[m * ecgs.length + n] = ecgs[n].data[m];
			}
		}

		return new Ecg(ecgs.length, startTime, stopTime, sps, data);

	}
	
	
	/**
	 * Inverse of multiplex: the type is taken as the channel count, and each channel receives
	 * every type-th sample starting at its own offset.
	 */
	public static Ecg[] deplex(Ecg ecg) {
		long startTime = ecg.getStartTime();
		long stopTime = ecg.getStopTime();
		int sps = ecg.getSps();
		int type = ecg.getType();
		// Integer division means that, for example, 7 samples with type 3 give 2 per channel, and
		// the last sample is dropped.
		int length = (ecg.getData().length)/type;

		Ecg[] ecgs = new Ecg[type];

		int[] dataEcg = ecg.getData();
		int[][] data = new int[type][length];

		for (int m = 0; m < length; m++) {
			for (int n = 0; n < type; n++) {
				data[n][m] = dataEcg[m * type + n];
			}

		}

		for (int n = 0; n < type; n++) {

			ecgs[n] = new Ecg(TYPE_SINGLE, startTime, stopTime, sps, data[n]);

		}

		return ecgs;
	}
	
}
