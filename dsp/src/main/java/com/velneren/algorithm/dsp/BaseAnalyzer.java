package com.velneren.algorithm.dsp;

import com.velneren.algorithm.types.EcgMark;

import java.util.List;

/**
 * 分析算法接口
 *
 */
public interface BaseAnalyzer {
	/**
	 * 分析数据
	 * @return 分析结果
	 */
	public List<EcgMark> analyze();
	/** 
	 * 清空缓存
	 */
	public void flush();
}
