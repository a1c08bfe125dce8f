package com.velneren.algorithm.dsp;

/*
名称:房性早搏检测
算法特点:
	正常形态的心拍，RR间期短于前8个正常间期均值的四分之三时判为房早
*/
public class PafDetect {

	private static final int NN_LENGTH = 8;
	private static final int NORMAL = 0;
	private static final int PAC = 2;

	/**
	 * Each instance keeps its own history: the last NN_LENGTH normal, not premature intervals in
	 * ms, index 0 the newest.
	 */
	int NNCount = 0;
	int[] NNBuffer = new int[NN_LENGTH];

	/**
	 * @param rr        RR间期 (ms)
	 * @param beatType  本地心拍类型 (0 正常, 1 室早, 3 噪声, 4 非心拍)
	 * @param isDomType 1 when the beat matched the dominant template
	 * @return 2 for a premature atrial beat, else beatType
	 */
	public int pafDect(int rr, int beatType, int isDomType) {
		if (beatType != NORMAL) {
			return beatType;
		}
		// The first NN_LENGTH normal beats only fill the history and are never flagged.
		if (NNCount == NN_LENGTH) {
			int mean = 0;
			for (int i = 0; i < NN_LENGTH; i++) {
				mean += NNBuffer[i];
			}
			mean /= NN_LENGTH;
			// RRShort: shorter than three quarters of the mean; a premature interval stays out of it
			if (rr < mean - (mean >> 2)) {
				// Returning here keeps a short interval out of the history, even when the beat is
				// not dominant and keeps its type.
				return isDomType == 1 ? PAC : beatType;
			}
		}
		System.arraycopy(NNBuffer, 0, NNBuffer, 1, NN_LENGTH - 1);
		NNBuffer[0] = rr;
		if (NNCount < NN_LENGTH) {
			NNCount++;
		}
		return beatType;
	}
}
