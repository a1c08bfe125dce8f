/*
 * Labels each detected beat of one stream. Classify resamples the 200 Hz beat to 100 Hz and
 * measures it with ANALBEAT, then drops detections that fall inside the previous beat or are
 * buried in noise. Remaining beats are matched against MATCH's templates and called normal, PVC or
 * unknown. MATCH, RYTHMCHK, BeatCount and LastBeatEnd carry over from beat to beat, so one
 * instance serves one stream, and an init call clears them.
 */
package com.velneren.algorithm.dsp;

/*
名称:心拍分类
算法特点:
	降采样到100Hz后分析波形、检查节律、匹配模板
	分类结果: 1 正常, 5 室早, 13 未知(学习中), 14 噪声, 100 非心拍(落在上一拍内)
*/
public class CLASSIFY {

	private static final int FIDMARK = 40;
	private static final int LEARN_BEATS = 4;
	/** 差值(千分比)不超过此值时视为同一形态 */
	private static final int MATCH_LIMIT = 60;
	/** QRS宽度超过主导模板此样本数(100Hz)视为明显增宽 */
	private static final int WIDE_LIMIT = 3;
	/** 噪声电平超过心拍幅度的1/NOISE_RATIO时判为噪声 */
	private static final int NOISE_RATIO = 4;
	/** 360ms: 上一拍结束(T波终点)最多计到此处 */
	private static final int MAX_BEAT_END = 72;

	private static final int NORMAL = 1;
	private static final int PVC = 5;
	private static final int UNKNOWN = 13;
	private static final int NOISE = 14;
	private static final int NOT_BEAT = 100;

	/** BeatDectAndClassify reads the dominant template from this MATCH. */
	MATCH match = new MATCH();
	private RYTHMCHK rythmchk = new RYTHMCHK();
	private ANALBEAT analbeat = new ANALBEAT();

	private int BeatCount = 0;
	/** 上一拍R波到其结束处的样本数(200Hz) */
	private int LastBeatEnd = 0;

	/**
	 * @param beat     200Hz心拍，R波位于80
	 * @param rr       RR间期(200Hz样本数)
	 * @param noiseEst 噪声电平
	 * @param init     true时复位
	 * @return AnalyzeBeat结果, detect[10]平移, detect[11]分类, detect[12]是否主导模板
	 */
	public int[] Classify(int[] beat, int rr, int noiseEst, boolean init) {
		if (init) {
			match.ResetMatch();
			rythmchk.ResetRhythmChk();
			BeatCount = 0;
			LastBeatEnd = 0;
			return new int[14];
		}
		int[] beat100 = BeatDectAndClassify.DownSampleBeat(beat);
		int[] detect = analbeat.AnalyzeBeat(beat100);

		// 落在上一拍之内(宽QRS波尾或T波)
		if (BeatCount > 0 && rr < LastBeatEnd) {
			// These detections skip RhythmChk and are not counted; zeroing LastBeatEnd keeps the
			// next detection from being tested against the same beat.
			detect[11] = NOT_BEAT;
			LastBeatEnd = 0;
			return detect;
		}
		int rhythmClass = (BeatCount > 0) ? rythmchk.RhythmChk(rr) : UNKNOWN;

		// With a beat amplitude detect[4] of 1000, any noise level above 250 flags the beat; its
		// interval has already gone into RhythmChk.
		if (BeatCount > 0 && noiseEst * NOISE_RATIO > detect[4]) {
			detect[11] = NOISE;
			LastBeatEnd = 0;
			return detect;
		}

		int dom = match.GetDominantType();
		int[] best = match.BestMorphMatch(beat100);
		int type;
		if (best[0] == -1 || best[1] > MATCH_LIMIT) {
			type = match.NewBeatType(beat100);
		} else {
			type = best[0];
			detect[10] = best[2];
			match.UpdateBeatType(type, beat100, best[2]);
		}
		if (dom == -1) {
			dom = match.GetDominantType();
		}

		if (BeatCount < LEARN_BEATS) {
			detect[11] = UNKNOWN;
		} else if (type != dom && (detect[2] - detect[1] > match.GetBeatWidth(dom) + WIDE_LIMIT
				|| rhythmClass == PVC)) {
			detect[11] = PVC;
		} else {
			detect[11] = NORMAL;
		}
		detect[12] = (type == dom) ? 1 : 0;
		BeatCount++;
		// detect[13] is a 100 Hz index with R at 40, so doubling the distance gives 200 Hz
		// samples: an end at 77 gives 74, which is capped to 72 (360 ms).
		LastBeatEnd = Math.min(2 * (detect[13] - FIDMARK), MAX_BEAT_END);
		return detect;
	}
}
