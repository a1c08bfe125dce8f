/*
 * Turns a stream of single ECG samples into beat reports. beatClassify reduces every five inputs
 * to two samples and passes each one to analyzedBeat. analyzedBeat stores the sample in a ring
 * buffer and runs QRSDET on it. Once a detected R wave is far enough back, it copies a 200-sample
 * window around it and passes the window, the RR interval and a noise estimate to CLASSIFY. State
 * is kept between calls, so samples must arrive in order, and the first call should pass init
 * true.
 */
package com.velneren.algorithm.dsp;

/**
 * Each instance keeps its own buffers, counters and queue, so each analyses its own stream.
 */
public class BeatDectAndClassify {
		
	// classification functions
	CLASSIFY classify;
	
	// qrs detector 功能
	QRSDET qrsdet;
	
	// 噪音检测功能
	NOISECHK noisechk;
	
	// 自分类功能
	MATCH match;

	/* local defines */
	private final static int ECG_BUFFER_LENGTH = 1000;
	private final static int BEAT_QUE_LENGTH = 10;
	/* fiducial offset */
	private final static int FIDMARK = 40;
	private final static int BEATLGTH = 100;

	/* noise buffer length in samples */
	private final static int NB_LENGTH = 300;
	
	/* 距上一拍的样本计数 */
	int RRCount = 0;
	int InitBeatFlag = 1;
	
	/* 检测到波形的RR间期缓冲区个数*/
	int BeatQueCount = 0;
	int SampleCount = 0;
	private int circlecount = 0;
	int ECGBufferIndex = 0;

	/**
	 * Holds the five raw inputs of the current cycle, indexed by circlecount - 1.
	 */
	private int[] sample_500_data = new int[5];
	private int[] ECGBuffer = new int[ECG_BUFFER_LENGTH];
	private int[] BeatQue = new int[BEAT_QUE_LENGTH];
	private int[] NoiseBuffer = new int[NB_LENGTH];
	
	int NBPtr = 0;
	
	public BeatDectAndClassify() {
		classify = new CLASSIFY();
		qrsdet = new QRSDET();
		noisechk = new NOISECHK();
		// Shares the classifier's MATCH instance, so dominant-type queries see the templates that
		// classification builds.
		match = classify.match;
	}

	/**
	 * 对输入数据进行j检测后，返回类型和延迟计次
	 * @param ecgsample::输入的数据
	 *        
	 * @return delay::R波出现到数据接受移动位置的距离
	 * @throws Exception::无
	 */
	public Beats beatClassify(int ecgsample, boolean init) {

		if (init)
			ResetBDAC();

		/* 输出块和检测波形 */

		int out_data = 0;

		circlecount++;
		if (circlecount > 5)
			circlecount = 1;

		sample_500_data[circlecount - 1] = ecgsample;

		Beats beat = new Beats();

		if (circlecount == 3) {

			// For inputs 4, 8 and 12, (4 + 12) >> 2 is 4 and 8 >> 1 is 4, giving 8. Counts 1, 2
			// and 4 only store the input and return a Beats whose delay is 0.
			out_data = (sample_500_data[0] + sample_500_data[2]) >> 2;
			out_data += (sample_500_data[1] >> 1);

			SampleCount++;

			beat = analyzedBeat(out_data);

		} else if (circlecount == 5) {

			out_data = (sample_500_data[3] + sample_500_data[4]) >> 1;

			SampleCount++;

			beat = analyzedBeat(out_data);
		}
		return beat;
	}

	/**
	 * 初始化QRSDet算法和自分类算法
	 * @param 无
	 *        
	 * @return 无
	 * @throws 无
	 */
	private void ResetBDAC() {
		qrsdet.QRSDet(0, true);
		RRCount = 0;
		int[] tempBeat = new int[200];

		classify.Classify(tempBeat, 0, 0, true);

		InitBeatFlag = 1;
		BeatQueCount = 0;

	}

	/**
	 * 将各种心拍分类
	 * @param ecgsample::输入的数据
	 *        
	 * @return Beats::分类结果
	 * @throws None
	 */
	private Beats analyzedBeat(int ecgSample) {
		int rr = 0, i = 0, j = 0, beatBegin = 0, beatEnd = 0;
		int noiseEst = 0;
		int domType = 0;
		int[] detect = new int[14];
		int[] tempBeat = new int[200];

		ECGBuffer[ECGBufferIndex] = ecgSample;
		ECGBufferIndex++;
		if (ECGBufferIndex == ECG_BUFFER_LENGTH)
			ECGBufferIndex = 0;

		RRCount++;

		// Ages every pending detection by one sample, so BeatQue[0] is the distance back to the
		// oldest R wave.
		for (i = 0; i < BeatQueCount; ++i)
			BeatQue[i]++;

		/* 在新样本中检测一个波峰 */
		int detectDelay = qrsdet.QRSDet(ecgSample, false);
		if (detectDelay != 0) {
			// 一个R波被检测到
			BeatQue[BeatQueCount] = detectDelay;
			BeatQueCount++;
		}

		// 保存分类结果
		Beats beat = new Beats();

		// The window starts FIDMARK*2 = 80 samples before R and spans 200. At a delay of 120, the
		// last copied sample is the newest one written, so this threshold guarantees that the
		// whole window has arrived.
		if ((BeatQue[0] >= (FIDMARK * 3)) && (BeatQueCount != 0)) {
			// 如果R波在距离当前样本至少120个样本的时候被检测到（这里用于延迟R波检测）
			rr = RRCount - BeatQue[0];
			// RRCount restarts from this beat's position, so the next rr is measured from it.
			detectDelay = RRCount = BeatQue[0];
			domType = match.GetDominantType();
			if (domType == -1) {
				beatBegin = BEATLGTH / 2;
				beatEnd = 60;
			} else {
				beatBegin = 2 * (FIDMARK - match.GetBeatBegin(domType));
				beatEnd = 2 * (match.GetBeatEnd(domType) - FIDMARK);
			}
			noiseEst = noisechk.NoiseCheck(ecgSample, detectDelay, rr, beatBegin, beatEnd);

			// 指向环形缓冲区中该拍片段的起始位置
			j = ECGBufferIndex - detectDelay - 2 * FIDMARK;
			while (j < 0)
				j += ECG_BUFFER_LENGTH;

			for (i = 0; i < 2 * BEATLGTH; i++) {
				tempBeat[i] = ECGBuffer[j];
				if (++j == ECG_BUFFER_LENGTH)
					j = 0;
			}

			for (i = 0; i < BeatQueCount - 1; i++)
				BeatQue[i] = BeatQue[i + 1];
			BeatQueCount--;

			/* 对每一拍进行自动分类*/
			detect = classify.Classify(tempBeat, rr, noiseEst, false);

			// Clamped to -16..16 before it shifts the reported positions.
			int fidAdj = 2* detect[10];
			if (fidAdj > 16) {
				fidAdj = 16;
			}

			else if (fidAdj < -16) {
				fidAdj = -16;
			}
			// 开始和线束标记必须之间在offset（片段开始到R点） and delay(R点到样本检测点)
			beat.delay = 5 * (detectDelay - fidAdj);
			beat.onset = 5 * (2 * detect[1] - (2 * FIDMARK - 1) - (fidAdj >> 1));
			beat.offset = 5 * (2 * detect[2] - (2 * FIDMARK - 1) - (fidAdj >> 1));
			beat.adjustR = 5 * (2 * detect[3] - (2 * FIDMARK - 1) - fidAdj);
				
			// 心拍类型（class no. above, I-V)  分类结果
			beat.beatType = detect[11];
			// 该拍为基础心拍 (0=no, 1=yes)is selected
			beat.isDomType = detect[12];

			return beat;
		}
		
		/* no beat this time -- update noise estimates */
		noisechk.NoiseCheck(ecgSample, 0, rr, beatBegin, beatEnd);

		beat.delay = 0;
		return beat;
	}
	
	
	/**
	 * 输入拍降采样
	 * @param beatIn::需要降采样的拍
	 *        
	 * @return beatOut::降采样后的拍
	 * @throws None
	 */
	public static int[] DownSampleBeat(int[] beatIn) {
		int[] beatOut = new int[BEATLGTH];
		int i;

		for (i = 0; i < BEATLGTH; i++) {
			// Averages adjacent pairs, turning 200 samples into 100. beatIn must hold at least 200
			// values.
			beatOut[i] = (beatIn[(i << 1)] + beatIn[(i << 1) + 1]) >> 1;
		}
		return beatOut;
	}
}
