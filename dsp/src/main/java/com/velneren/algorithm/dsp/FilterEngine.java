/*
 * Moves ECG frames unchanged from ecgRaw to ecgFiltered on one worker thread that startWork
 * creates and stopWork ends.
 */
package com.velneren.algorithm.dsp;

import com.velneren.algorithm.types.Ecg;

import java.util.concurrent.BlockingQueue;

//滤波引擎类，工作线程将原始数据原样放入输出序列
public class FilterEngine {
	private BlockingQueue<Ecg> ecgRaw;
	private BlockingQueue<Ecg> ecgFiltered;
	private WorkThread workThrd;
	
	public FilterEngine(BlockingQueue<Ecg> ecgRaw, BlockingQueue<Ecg> ecgFiltered) {
		this.ecgRaw = ecgRaw;
		this.ecgFiltered = ecgFiltered;
	}
	
	/**
	 * Tells any previous worker to quit before starting a new one on the same queues.
	 */
	public void startWork() {
		if(workThrd != null) {
			workThrd.quit();
		}
		workThrd = new WorkThread(ecgRaw, ecgFiltered);
		workThrd.start();
	}
	
	public void stopWork() {
		if(workThrd != null) {
			workThrd.quit();
			workThrd = null;
		}
	}
	
	private class WorkThread extends Thread {
		private boolean enabled = true;
		private BlockingQueue<Ecg> ecgRaw;
		private BlockingQueue<Ecg> ecgFiltered;
		
		public WorkThread(BlockingQueue<Ecg> ecgRaw, BlockingQueue<Ecg> ecgFiltered) {
			this.ecgRaw = ecgRaw;
			this.ecgFiltered = ecgFiltered;
		}
		
		/**
		 * Clearing enabled alone would not wake a thread blocked in take or put; the interrupt
		 * does. A frame already taken but not yet put is then lost.
		 */
		public void quit() {
			enabled = false;
			interrupt();
		}
		
		public void run() {
			while(enabled) {
				Ecg ecg = null;
				try {
					ecg = ecgRaw.take();
					ecgFiltered.put(ecg);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
