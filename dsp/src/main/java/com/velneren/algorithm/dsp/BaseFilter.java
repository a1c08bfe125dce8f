package com.velneren.algorithm.dsp;

import com.velneren.algorithm.types.Ecg;

/**
 * 滤波算法接口
 *
 */
public interface BaseFilter {
	/**
	 * 滤波
	 * @param ecgIn 待滤波数据
	 * @param dataOut 滤波结果
	 * @return 滤波结果
	 */
	public Ecg filter(Ecg ecgIn, float[] dataOut);
	/**
	 * 清空缓存
	 */
	public void flush();
}
