/*
 * Detects QRS complexes in a 200 Hz stream, one sample per call. Filter band-passes,
 * differentiates, rectifies and integrates each sample; QRSDet picks integrator peaks, and NewPeak
 * sorts each one into a pending QRS, a searchback candidate or noise. A pending peak that stands
 * for 200 ms, or a searchback peak after 1.5 mean RR intervals without a beat, goes through
 * Confirm, which updates the levels, the RR history and the threshold. All buffers persist between
 * calls; rrIntervals gets its 200-sample default only from an init call.
 */
package com.velneren.algorithm.dsp;

/*
名称:QRS波检测
算法特点:
	输入200Hz样本，带通、微分、取绝对值、80ms滑动窗积分后寻峰
	QRS与噪声峰值电平自适应阈值，200ms不应期，1.5倍RR间期回溯检测，360ms内T波按斜率剔除
*/
public class QRSDET {

	private static final int SAMPLE_RATE = 200;
	private static final int LP_LENGTH = 5;            // 25 ms 低通滑动平均
	private static final int HP_LENGTH = 51;           // 255 ms 基线窗
	private static final int DERIV_LENGTH = 2;
	private static final int WINDOW_WIDTH = 16;        // 80 ms 积分窗
	/** Samples from an input sample to its band-passed copy: LP_LENGTH / 2 + HP_LENGTH / 2. */
	private static final int FILTER_DELAY = LP_LENGTH / 2 + HP_LENGTH / 2;
	private static final int PRE_BLANK = SAMPLE_RATE / 5;      // 200 ms 不应期
	private static final int T_WINDOW = SAMPLE_RATE * 36 / 100; // 360 ms
	private static final int LEARN_LENGTH = SAMPLE_RATE * 2;    // 2 s 学习期
	private static final int PEAK_MAX_AGE = SAMPLE_RATE * 3 / 10;
	private static final int MAX_DELAY = 115;          // BeatDectAndClassify 在120样本时取拍
	private static final int MIN_PEAK = 20;
	private static final int BUF_LENGTH = 256;          // 环形缓冲区，按样本计数取模
	private static final int BUF_MASK = BUF_LENGTH - 1;
	private static final int LEVEL_LENGTH = 8;

	private int[] lpBuf = new int[LP_LENGTH];
	private int[] hpBuf = new int[BUF_LENGTH];       // 带通后信号
	private int[] derivBuf = new int[BUF_LENGTH];    // 微分绝对值
	private int[] lpHistory = new int[HP_LENGTH];
	private int lpSum, hpSum, mwiSum;
	private int count;

	private int peakMax, peakTime;
	private int learnMax;
	private int[] qrsPeaks = new int[LEVEL_LENGTH];
	private int[] noisePeaks = new int[LEVEL_LENGTH];
	private int[] rrIntervals = new int[LEVEL_LENGTH];
	private int threshold;

	private int lastQrsTime, lastR, lastSlope, lastPeak;
	private int pendPeak, pendTime, pendR, pendSlope;
	private int sbPeak, sbTime, sbR, sbSlope;

	/**
	 * @param datum 200Hz样本
	 * @param init  true时复位
	 * @return 0，或检测到QRS时R波距当前样本的样本数
	 */
	public int QRSDet(int datum, boolean init) {
		if (init) {
			ResetQRSDet();
			return 0;
		}
		count++;
		int mwi = Filter(datum);
		// 学习期结束: 以最大峰初始化QRS电平，平直信号则继续学习
		if (threshold == 0 && count % LEARN_LENGTH == 0 && learnMax > MIN_PEAK) {
			// With the noise levels still 0, seeding the QRS levels at 800 gives a threshold of
			// 3*800/8 = 300.
			for (int i = 0; i < LEVEL_LENGTH; i++) {
				qrsPeaks[i] = learnMax;
			}
			threshold = Threshold();
		}

		// 寻峰: 积分值回落到峰值一半以下(或峰值过旧)时确认一个峰
		if (mwi > peakMax) {
			peakMax = mwi;
			peakTime = count;
		} else if (peakMax > 0 && (mwi < (peakMax >> 1) || count - peakTime > PEAK_MAX_AGE)) {
			NewPeak(peakMax, peakTime);
			// After a peak taken for age (over 60 samples, 300 ms), tracking restarts from the
			// current value, not from 0.
			peakMax = (mwi < (peakMax >> 1)) ? 0 : mwi;
			peakTime = count;
		}

		// 候选QRS在200ms内未被更大的峰取代，则确认
		if (pendPeak > 0 && count - pendTime >= PRE_BLANK) {
			int delay = count - pendR;
			Confirm(pendPeak, pendTime, pendR, pendSlope);
			pendPeak = 0;
			return delay;
		}
		// 1.5倍平均RR间期内无QRS：以半阈值回溯
		if (pendPeak == 0 && sbPeak > 0 && count - lastQrsTime > RRMean() + (RRMean() >> 1)) {
			// With a mean RR of 160, searchback starts 240 samples after the last QRS; a candidate
			// whose R is 115 or more samples old is dropped instead.
			int delay = count - sbR;
			if (delay < MAX_DELAY) {
				Confirm(sbPeak, sbTime, sbR, sbSlope);
				return delay;
			}
			sbPeak = 0;
		}
		return 0;
	}

	private void ResetQRSDet() {
		lpBuf = new int[LP_LENGTH];
		hpBuf = new int[BUF_LENGTH];
		derivBuf = new int[BUF_LENGTH];
		lpHistory = new int[HP_LENGTH];
		lpSum = hpSum = mwiSum = 0;
		count = 0;
		peakMax = peakTime = learnMax = threshold = 0;
		qrsPeaks = new int[LEVEL_LENGTH];
		noisePeaks = new int[LEVEL_LENGTH];
		rrIntervals = new int[LEVEL_LENGTH];
		for (int i = 0; i < LEVEL_LENGTH; i++) {
			rrIntervals[i] = SAMPLE_RATE;
		}
		lastQrsTime = lastR = lastSlope = lastPeak = 0;
		pendPeak = sbPeak = 0;
	}

	/** 带通(低通滑动平均减去基线均值)、微分、绝对值、滑动窗积分，返回积分值 */
	private int Filter(int datum) {
		int i = count % LP_LENGTH;
		lpSum += datum - lpBuf[i];
		lpBuf[i] = datum;
		int lp = lpSum / LP_LENGTH;

		i = count % HP_LENGTH;
		hpSum += lp - lpHistory[i];
		// After this write, slot (count+1) holds the oldest value, so the read at count+26 is the
		// window's middle, 25 samples back; with the low pass's 2-sample lag, that is FILTER_DELAY
		// = 27.
		lpHistory[i] = lp;
		// 取基线窗中点，与窗均值对齐
		int hp = lpHistory[(count + HP_LENGTH / 2 + 1) % HP_LENGTH] - hpSum / HP_LENGTH;
		hpBuf[count & BUF_MASK] = hp;

		// The 256-slot buffers are indexed with & BUF_MASK, which also maps the negative indices
		// of the first samples into range.
		int deriv = Math.abs(hp - hpBuf[(count - DERIV_LENGTH) & BUF_MASK]);
		derivBuf[count & BUF_MASK] = deriv;
		mwiSum += deriv - derivBuf[(count - WINDOW_WIDTH) & BUF_MASK];
		return mwiSum / WINDOW_WIDTH;
	}

	/** 对积分峰进行QRS/噪声判定 */
	private void NewPeak(int peak, int time) {
		// 学习期: 记录最大峰
		if (threshold == 0) {
			learnMax = Math.max(learnMax, peak);
			return;
		}
		// R点: 积分峰前一个窗宽内带通信号绝对值最大处
		int r = time, slope = 0;
		// The search spans the 24 samples before the integrator peak; slope, the largest
		// derivative there, is later compared with half the last QRS slope to reject T waves.
		for (int t = time - WINDOW_WIDTH - 8; t <= time; t++) {
			if (Math.abs(hpBuf[t & BUF_MASK]) > Math.abs(hpBuf[r & BUF_MASK])) {
				r = t;
			}
			slope = Math.max(slope, derivBuf[t & BUF_MASK]);
		}
		// Moves r from filtered time back to the count of the input sample it came from.
		r -= FILTER_DELAY;

		if (peak > threshold && peak > MIN_PEAK) {
			if (pendPeak > 0) {
				// 200ms内取较大者
				if (peak > pendPeak) {
					pendPeak = peak;
					pendTime = time;
					pendR = r;
					pendSlope = slope;
				}
				return;
			}
			// Within 200 ms of the last QRS the peak is dropped, counting as neither QRS nor
			// noise.
			if (lastPeak > 0 && time - lastQrsTime < PRE_BLANK) {
				return;
			}
			// 360ms内斜率不足上一QRS一半者为T波
			if (lastPeak > 0 && time - lastQrsTime < T_WINDOW && slope < (lastSlope >> 1)) {
				UpdateNoise(peak);
				return;
			}
			pendPeak = peak;
			pendTime = time;
			pendR = r;
			pendSlope = slope;
		} else {
			UpdateNoise(peak);
			// A searchback candidate must beat half the threshold and the current candidate, and
			// must come at least 360 ms after the last QRS.
			if (peak > (threshold >> 1) && peak > MIN_PEAK && peak > sbPeak
					&& (lastPeak == 0 || time - lastQrsTime >= T_WINDOW)) {
				sbPeak = peak;
				sbTime = time;
				sbR = r;
				sbSlope = slope;
			}
		}
	}

	private void Confirm(int peak, int time, int r, int slope) {
		if (lastPeak > 0) {
			// With a mean of 160, intervals of 480 or more stay out, so a missed beat does not
			// stretch the mean that times searchback.
			int rr = r - lastR;
			// 过长(漏检或停搏)的间期不计入均值
			if (rr < 3 * RRMean()) {
				System.arraycopy(rrIntervals, 0, rrIntervals, 1, LEVEL_LENGTH - 1);
				rrIntervals[0] = rr;
			}
		}
		System.arraycopy(qrsPeaks, 0, qrsPeaks, 1, LEVEL_LENGTH - 1);
		qrsPeaks[0] = peak;
		threshold = Threshold();
		lastPeak = peak;
		lastQrsTime = time;
		lastR = r;
		lastSlope = slope;
		sbPeak = 0;
	}

	private void UpdateNoise(int peak) {
		System.arraycopy(noisePeaks, 0, noisePeaks, 1, LEVEL_LENGTH - 1);
		noisePeaks[0] = peak;
		threshold = Threshold();
	}

	private int Threshold() {
		int qrsMean = Mean(qrsPeaks);
		int noiseMean = Mean(noisePeaks);
		// A QRS mean of 800 and a noise mean of 80 give 80 + (720*3 >> 3) = 350.
		return noiseMean + (((qrsMean - noiseMean) * 3) >> 3);
	}

	private int RRMean() {
		return Mean(rrIntervals);
	}

	private static int Mean(int[] data) {
		int sum = 0;
		for (int value : data) {
			sum += value;
		}
		return sum / data.length;
	}
}
