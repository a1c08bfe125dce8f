package com.velneren.algorithm.dsp;

/*
名称:噪声检测
算法特点:
	保存最近1.5s样本，取上一拍结束到本拍开始之间样本的峰峰值作为噪声电平
*/
public class NOISECHK {

	/* noise buffer length in samples */
	private final static int NB_LENGTH = 300;

	private int[] NoiseBuffer = new int[NB_LENGTH];
	private int NBPtr = 0;

	/**
	 * @param datum     新样本
	 * @param delay     本拍R波距当前样本的样本数，0表示无拍
	 * @param rr        上一拍R波到本拍R波的样本数
	 * @param beatBegin R波前的拍起始样本数
	 * @param beatEnd   R波后的拍结束样本数
	 * @return 两拍之间的噪声电平
	 */
	public int NoiseCheck(int datum, int delay, int rr, int beatBegin, int beatEnd) {
		NoiseBuffer[NBPtr] = datum;
		if (++NBPtr == NB_LENGTH)
			NBPtr = 0;

		if (delay == 0)
			return 0;

		// 以距当前样本的样本数计: 上一拍结束处与本拍开始处
		int startBack = Math.min(delay + rr - beatEnd, NB_LENGTH);
		int endBack = delay + beatBegin;
		// Example: delay 10, rr 200, beatEnd 50, beatBegin 20 give a scan from 31 to 160 samples
		// back. When the beats touch or overlap, 0 is returned.
		if (startBack <= endBack)
			return 0;

		int maxV = Integer.MIN_VALUE, minV = Integer.MAX_VALUE;
		for (int back = endBack + 1; back <= startBack; back++) {
			// NBPtr has already advanced, so back = 1 is the current sample. Adding NB_LENGTH
			// keeps the index non-negative.
			int value = NoiseBuffer[(NBPtr - back + NB_LENGTH) % NB_LENGTH];
			maxV = Math.max(maxV, value);
			minV = Math.min(minV, value);
		}
		return maxV - minV;
	}
}
