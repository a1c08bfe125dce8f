/*
 * Keeps one unbroken run of float ECG samples, with its start and stop times, sample rate and type
 * code. addData lengthens the run while new chunks join it exactly and replaces it otherwise; the
 * int constructor's -1 values mean no chunk is held yet.
 */
package com.velneren.algorithm.dsp.types;

import java.util.LinkedList;

public class EcgWave {
	public EcgWave(int dataSize){
		this.data = new LinkedList<Float>();
		this.dataSize = dataSize;
		startTime = -1L;
		stopTime = -1L;
		sps = -1;
		ecgType = -1;
	}
	
	public EcgWave(long startTime, long stopTime, int ecgType, int sps, LinkedList<Float> data) {
		this.startTime = startTime;
		this.stopTime = stopTime;
		this.ecgType = ecgType;
		this.sps = sps;
		this.data = data;
	}
	
	public void addData(long startTime, long stopTime, int ecgType, int sps, float[] dataIn){
		// A chunk joins the run only if it starts exactly at stopTime with the same sps and type;
		// e.g. stopTime 1000 and a chunk from 1000 to 2000 is appended and stopTime becomes 2000.
		if(this.stopTime == startTime && this.sps == sps && this.ecgType == ecgType){
			this.stopTime = stopTime;
			for(float value : dataIn){
				data.add(value);
			}
		}else{
			// Any gap, overlap or change of rate or type drops the held samples and starts over
			// from this chunk.
			data = new LinkedList<Float>();
			for(float value : dataIn){
				data.add(value);
			}
			this.startTime = startTime;
			this.stopTime = stopTime;
			this.ecgType = ecgType;
			this.sps = sps;
		}
	}
		
	public LinkedList<Float> getData() {
		return data;
	}

	public void setData(LinkedList<Float> data) {
		this.data = data;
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

	public int getEcgType() {
		return ecgType;
	}

	public void setEcgType(int ecgType) {
		this.ecgType = ecgType;
	}

	private LinkedList<Float> data;
	private int dataSize;
	private long startTime;
	private long stopTime;
	private int sps;
	private int ecgType;
}
