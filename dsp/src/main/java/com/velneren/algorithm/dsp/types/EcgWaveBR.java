/*
 * Holds an unbroken run of ECG samples the same way as the plain wave type, and adds trimHead to
 * drop old samples from the front and flush to return to the empty -1 state. addData appends a
 * chunk that joins the run exactly and otherwise restarts the run from it.
 */
package com.velneren.algorithm.dsp.types;

import java.util.LinkedList;

public class EcgWaveBR {
	public EcgWaveBR(int dataSize){
		this.data = new LinkedList<Float>();
		this.dataSize = dataSize;
		startTime = -1L;
		stopTime = -1L;
		sps = -1;
		ecgType = -1;
	}
	
	public EcgWaveBR(long startTime, long stopTime, int ecgType, int sps, LinkedList<Float> data) {
		this.startTime = startTime;
		this.stopTime = stopTime;
		this.ecgType = ecgType;
		this.sps = sps;
		this.data = data;
	}
	
	public void addData(long startTime, long stopTime, int ecgType, int sps, float[] dataIn){
		// The chunk must start exactly at stopTime with unchanged sps and type; otherwise the run
		// is replaced by this chunk alone.
		if(this.stopTime == startTime && this.sps == sps && this.ecgType == ecgType){
			this.stopTime = stopTime;
			for(float value : dataIn){
				data.add(value);
			}
		}else{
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
	
	public synchronized void trimHead(int length){
		//more than X ?
		if(data.size() > length){
			int count = 0;
			//remove first X:
			while ((count < length) && data.size() > 0) {
				data.removeFirst();
				count++;
			}
		}
	}
	
	public void flush(){
		// Back to the int constructor's -1 state, so the next addData restarts the run unless its
		// startTime is -1 and its sps and type are also -1.
		data = new LinkedList<Float>();
		startTime = -1L;
		stopTime = -1L;
		sps = -1;
		ecgType = -1;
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
