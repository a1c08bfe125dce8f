/*
 * Flags a fast, regular waveform by measuring the mean interval between threshold crossings over a
 * four-second window. vfDetect appends each block to a rolling buffer, and once the buffer holds
 * more than four seconds, getSubData copies the oldest four seconds. The window is binarised at 20
 * percent of its larger-magnitude extreme. Crossings in the middle two seconds, plus the partial
 * gaps at both edges, give the crossing interval. Below 100 ms, and more than 2000 ms after the
 * device start time, an abnormal mark is returned; otherwise the result is null.
 */
package com.velneren.algorithm.dsp;

import com.velneren.algorithm.dsp.types.EcgWaveBR;
import com.velneren.algorithm.types.EcgMark;

import java.util.LinkedList;

public class VFdetect {
	
	public static final int lenErr = 200;
	private EcgWaveBR ecgWaveBR = new EcgWaveBR(10000);
	private EcgWaveBR subEcgWaveBR;
	LinkedList<Float> tempData = new LinkedList<Float>();
	BasicAlgorithm bAlgorithm = new BasicAlgorithm();
	
	private int step;
	
	private long startTime;
	private long stopTime;
	private int len;
	private int interTime;//存储数据长度
	
	/**
	 * @param startTimeT
	 * @param stopTimeT
	 * @param ecgType
	 * @param sps
	 * @param dataIn
	 * @param theDeviceStartTime
	 * @return
	 */
	public EcgMark vfDetect(long startTimeT,long stopTimeT,int ecgType,int sps,int[] dataIn,long theDeviceStartTime){
		ecgWaveBR.addData(startTimeT, stopTimeT, ecgType, sps, bAlgorithm.arrayTrans(dataIn));
		// When the buffer reports a sample rate of -1, it discards everything and the call reports
		// nothing.
		if(ecgWaveBR.getSps() == -1){
			ecgWaveBR.flush();
			return null;
		}
		//判断缓冲区数据长度
		step = ecgWaveBR.getSps();
		interTime = step<<2;//数据段波形长度为四倍的psf
		if (ecgWaveBR.getData().size()> interTime ) {
			// getSubData also cuts the buffer down to its newest half window.
			subEcgWaveBR = getSubData(ecgWaveBR, interTime);
			LinkedList<Float> tempData = subEcgWaveBR.getData();
			float maxValue = bAlgorithm.getmax(tempData);
			float minValue = bAlgorithm.getmin(tempData);
			int[] binaryData = new int [interTime];
			startTime = subEcgWaveBR.getStartTime();
			stopTime = subEcgWaveBR.getStopTime();
			int i;
			// The sign with the larger peak sets the polarity, so mostly negative waveforms are
			// binarised against their minimum.
			if (Math.abs(maxValue) > Math.abs(minValue)) {
				for (i = 0; i < interTime; i++) {
					if (tempData.get(i) > maxValue*0.2) {
						binaryData[i] = 1;
					}
				}
			}else {
				for (i = 0; i < interTime; i++) {
					if (tempData.get(i) < minValue*0.2) {
						binaryData[i] = 1;
					}
				}
			}
			int[] diffData = bAlgorithm.diffArray(binaryData);//差分数组
			// This searches back from the one-second mark for the nearest -1 in diffData and stops
			// at 1 if there is none; t1 is the time in ms from that point to the mark.
			for(i = interTime/4-1;i>0;i--){
				if (diffData[i]==-1) {
					break;
				}
			}
			float t1 = 1.0f*(interTime/4-i)*1000/step;
			int index = 0;
			int tmp1 = interTime/4-1,tmp2 = 0;
			// Over the middle two seconds, index counts the entries equal to 1, while tmp1 keeps
			// the first and tmp2 the last.
			for(i = interTime/4-1;i<interTime*3/4-1;i++){
				if (index == 0) {
					if (diffData[i] == 1) {
						tmp1 = i;
						index++;
					}
				}else {
					if (diffData[i] == 1) {
						tmp2 = i;
						index++;
					}
				}
			}
			float t2 = 1.0f*(tmp1-interTime/4+1)*1000/step;
			float t3 = 1.0f*(interTime*3/4-1-tmp2)*1000/step;
			for(i = interTime*3/4-1;i<interTime-1;i++){
				if (diffData[i]==1) {
					break;
				}
			}
			float t4 = 1.0f*(i-interTime*3/4+1)*1000/step;
			// Example at 250 samples/s: five crossings with t1 = t2 and t3 = t4 give 1000 / (4 +
			// 0.5 + 0.5) = 200 ms, which is not flagged.
			float tci = 1000/(index-1+t2/(t1+t2)+t3/(t3+t4));
			if (tci<100&&startTime-theDeviceStartTime>2000) {//心率缓冲
				return new EcgMark(startTime, stopTime, EcgMark.TYPE_GROUP_PHYSIO, EcgMark.PHYSIO_ABNORMAL, 25);// report abnormal ECG
			}else {
				// Otherwise one second (sps samples) is dropped, the start time moves with it, and
				// the next call retries.
				ecgWaveBR.trimHead(step);
				ecgWaveBR.setStartTime(ecgWaveBR.getStartTime() + 1000);
				return null;
			}
		}else {
			return null;
		}
	}
	
	public void flush(){
		ecgWaveBR.flush();
	}
	
	/**
	 * 在本范围中，通过去头来限定数据长度，超出长度被抛弃
	 * @param tempEcgWave 原始数据流（缓冲区）
	 * @param waveLength 提取波形长度
	 * @return struct {ecg数据,起始时间,终止时间}
	 */
	private EcgWaveBR getSubData(EcgWaveBR tempEcgWave,int waveLength){
		// The method reads and trims the live buffer list directly, so both steps run under this
		// object's lock.
		synchronized (this) {
			LinkedList<Float> tempData = tempEcgWave.getData();//直接引用缓冲区数据
			LinkedList<Float> subData = new LinkedList<Float>();
			long tempStartTime = tempEcgWave.getStartTime();
			int fs = tempEcgWave.getSps();
			EcgWaveBR subEcgWave;

			if (waveLength>tempData.size()) {
				for(int f = 0;f<tempData.size();f++){
					subData.add(tempData.get(f));
				}
				// The copy length is the smaller of waveLength and the buffer size, and the stop
				// time is derived from it in whole milliseconds.
				subEcgWave = new EcgWaveBR(tempStartTime,tempStartTime+tempEcgWave.getData().size()*1000/fs,tempEcgWave.getEcgType(),fs,subData);
			}else {
				for(int f = 0;f<waveLength;f++){
					subData.add(tempData.get(f));
				}
				subEcgWave = new EcgWaveBR(tempStartTime,tempStartTime+waveLength*1000/fs,tempEcgWave.getEcgType(),fs,subData);
			}
			if ((tempData.size()>waveLength)) {
				// Keeps only the newest half window and advances the start time to match. For
				// example, 1100 samples at 250 samples/s with a 1000-sample window drop 600
				// samples, leaving 500 and moving the start by 2400 ms.
				int drop = tempData.size()-(waveLength/2);
				for(int m = 0;m < drop;m++){
					tempEcgWave.getData().removeFirst();
				}
				tempEcgWave.setStartTime(tempStartTime+(drop*1000/tempEcgWave.getSps()));
			}
			return subEcgWave;
		}
	}

}
