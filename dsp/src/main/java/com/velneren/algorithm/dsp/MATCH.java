/*
 * Holds up to eight 100 Hz beat templates with R at sample 40 and finds the one a new beat
 * resembles. BestMorphMatch scores each template at shifts -2..2 through CompareBeats. The caller
 * then either starts a template with NewBeatType or blends the beat into the best match with
 * UpdateBeatType. Both re-measure the template and vote its type into a 30-slot ring, and
 * GetDominantType reads the dominant type from that ring.
 */
package com.velneren.algorithm.dsp;

/*
名称:心拍模板匹配
算法特点:
	100Hz心拍模板，R波位于FIDMARK；平移若干样本后按幅度归一的差值匹配
	模板满时替换使用最少的模板；最近心拍匹配最多的模板为主导模板
*/
public class MATCH {

	private static final int MAXTYPES = 8;
	private static final int BEATLGTH = 100;
	private static final int FIDMARK = 40;
	private static final int MAXSHIFT = 2;
	/** 匹配窗: R波前150ms到后350ms */
	private static final int MATCH_START = FIDMARK - 15;
	private static final int MATCH_END = FIDMARK + 35;
	private static final int DM_BUFFER_LENGTH = 30;

	int TypeCount = 0;
	int[][] BeatTemplates = new int[MAXTYPES][BEATLGTH];
	int[] BeatCounts = new int[MAXTYPES];
	int[] BeatBegins = new int[MAXTYPES];
	int[] BeatEnds = new int[MAXTYPES];
	int[] BeatWidths = new int[MAXTYPES];
	/** 最近心拍所匹配的模板，-1为空 */
	int[] DomBuffer = new int[DM_BUFFER_LENGTH];
	int DomPtr = 0;

	private ANALBEAT analbeat = new ANALBEAT();

	/**
	 * 在所有模板中寻找最佳匹配
	 * @return {模板类型(无模板时-1), 差值(千分比), 平移样本数}
	 */
	public int[] BestMorphMatch(int[] newBeat) {
		// Strict < keeps the first of equal scores; with no templates, -1 and Integer.MAX_VALUE
		// come back unchanged.
		int[] best = {-1, Integer.MAX_VALUE, 0};
		for (int type = 0; type < TypeCount; type++) {
			for (int shift = -MAXSHIFT; shift <= MAXSHIFT; shift++) {
				int diff = CompareBeats(BeatTemplates[type], newBeat, shift);
				if (diff < best[1]) {
					best[0] = type;
					best[1] = diff;
					best[2] = shift;
				}
			}
		}
		return best;
	}

	/**
	 * newBeat[i + shift]与template[i]去均值后的平均绝对差，以两者较大的峰峰值归一，单位千分之一
	 */
	private static int CompareBeats(int[] template, int[] newBeat, int shift) {
		int i, meanT = 0, meanB = 0;
		int maxT = template[MATCH_START], minT = maxT;
		int maxB = newBeat[MATCH_START + shift], minB = maxB;
		for (i = MATCH_START; i < MATCH_END; i++) {
			meanT += template[i];
			meanB += newBeat[i + shift];
			maxT = Math.max(maxT, template[i]);
			minT = Math.min(minT, template[i]);
			maxB = Math.max(maxB, newBeat[i + shift]);
			minB = Math.min(minB, newBeat[i + shift]);
		}
		// Removing each mean makes a constant offset between the beats cost nothing; i + shift
		// stays within 23..76.
		meanT /= MATCH_END - MATCH_START;
		meanB /= MATCH_END - MATCH_START;
		long diff = 0;
		for (i = MATCH_START; i < MATCH_END; i++) {
			diff += Math.abs((template[i] - meanT) - (newBeat[i + shift] - meanB));
		}
		// Example: amp 1000 and a summed difference of 3000 over the 50 samples give
		// 3000*1000/(1000*50) = 60, the largest score that still matches; long arithmetic avoids
		// overflow, and amp is at least 1 for flat beats.
		int amp = Math.max(Math.max(maxT - minT, maxB - minB), 1);
		return (int) (diff * 1000 / ((long) amp * (MATCH_END - MATCH_START)));
	}

	/**
	 * 新建模板；模板已满时替换使用最少的模板
	 * @return 新模板类型
	 */
	public int NewBeatType(int[] newBeat) {
		int type;
		if (TypeCount < MAXTYPES) {
			type = TypeCount++;
		} else {
			// When the set is full, evict the template with the fewest beats (lowest index on a
			// tie) and blank its votes, so the old shape's history does not count for the new one.
			type = 0;
			for (int i = 1; i < MAXTYPES; i++) {
				if (BeatCounts[i] < BeatCounts[type])
					type = i;
			}
			for (int i = 0; i < DM_BUFFER_LENGTH; i++) {
				if (DomBuffer[i] == type)
					DomBuffer[i] = -1;
			}
		}
		System.arraycopy(newBeat, 0, BeatTemplates[type], 0, BEATLGTH);
		BeatCounts[type] = 1;
		AnalyzeTemplate(type);
		AddDom(type);
		return type;
	}

	/**
	 * 将平移对齐后的心拍按1/8平均进模板
	 */
	public void UpdateBeatType(int type, int[] newBeat, int shift) {
		int[] template = BeatTemplates[type];
		for (int i = 0; i < BEATLGTH; i++) {
			int j = Math.min(Math.max(i + shift, 0), BEATLGTH - 1);
			// Each sample moves one eighth of the way toward the aligned beat, e.g. 100 toward 180
			// gives 110; the shift has the same sense as in CompareBeats, and indices past either
			// end are clamped.
			template[i] += (newBeat[j] - template[i]) >> 3;
		}
		BeatCounts[type]++;
		AnalyzeTemplate(type);
		AddDom(type);
	}

	private void AnalyzeTemplate(int type) {
		int[] detect = analbeat.AnalyzeBeat(BeatTemplates[type]);
		BeatBegins[type] = detect[0];
		BeatEnds[type] = detect[13];
		BeatWidths[type] = detect[2] - detect[1];
	}

	private void AddDom(int type) {
		DomBuffer[DomPtr] = type;
		if (++DomPtr == DM_BUFFER_LENGTH)
			DomPtr = 0;
	}

	/**
	 * @return 最近心拍匹配最多的模板，无模板时-1
	 */
	public int GetDominantType() {
		int[] counts = new int[MAXTYPES];
		int dom = -1;
		for (int i = 0; i < DM_BUFFER_LENGTH; i++) {
			if (DomBuffer[i] >= 0 && DomBuffer[i] < TypeCount)
				counts[DomBuffer[i]]++;
		}
		// Slots of -1 or not below TypeCount are skipped; strict > gives ties to the lower type,
		// and -1 comes back when no slot votes.
		for (int type = 0; type < TypeCount; type++) {
			if (counts[type] > 0 && (dom == -1 || counts[type] > counts[dom]))
				dom = type;
		}
		return dom;
	}

	public int GetBeatBegin(int type) {
		return BeatBegins[type];
	}

	public int GetBeatEnd(int type) {
		return BeatEnds[type];
	}

	public int GetBeatWidth(int type) {
		return BeatWidths[type];
	}

	public void ResetMatch() {
		TypeCount = 0;
		for (int i = 0; i < MAXTYPES; i++) {
			BeatCounts[i] = 0;
		}
		for (int i = 0; i < DM_BUFFER_LENGTH; i++) {
			DomBuffer[i] = -1;
		}
		DomPtr = 0;
	}
}
