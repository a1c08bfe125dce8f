/*
 * Flags irregular rhythm from a stream of R-wave positions in milliseconds. Each abCheck call adds
 * one beat and converts the newest RR interval to a rate in beats per minute. Once 13 positions
 * are held, it drops the two highest and two lowest of the last 12 rates and takes the standard
 * deviation of the remaining 8. It then slides the window forward by one beat. A deviation above
 * 7.5 bpm yields a mark spanning the 13 positions.
 */
package com.velneren.algorithm.dsp;

import com.velneren.algorithm.types.EcgMark;

import java.util.ArrayList;

/**
 * a\b波分析
 */
public class ABEcgCheck {
	
	BasicAlgorithm bAlgorithm = new BasicAlgorithm();
	static int judgeLen = 13;        //序列长度
	ArrayList<Long> RRList = new ArrayList<Long>();      
	ArrayList<Float>rateList = new ArrayList<Float>();    //原始心率序列
	long startTime;
	long stopTime;

	/**
	 * a\b波判断
	 */
    public EcgMark abCheck ( long rLocation )
    {
		float tempSum = 0, temp = 0;
		if ( RRList.size() == 0 )                // RR间期队列
		{
			RRList.add( rLocation );
			return null;
		}
		// Equal or earlier positions are dropped, so a repeated R position adds nothing and an
		// interval is never zero or negative.
		if ( RRList.get( RRList.size() -1 ) >= rLocation )           //忽略非递增的R波位置
		{
			return null;
		}
		
		RRList.add( rLocation );
		if ( RRList.size() < 2 )
		{
			return null;
		}
		// Only rates are gathered until the window fills; rateList always holds one entry fewer
		// than RRList, 12 when RRList reaches 13.
		if ( RRList.size() >= 2 && RRList.size() < judgeLen )
        {						
			// The rate is 60000 divided by the interval in milliseconds, then rounded; an 800 ms
			// interval gives 75 bpm.
			temp = Math.round(1/((float)(RRList.get(RRList.size()-1)-RRList.get(RRList.size()-2))/1000)*60); 
			rateList.add(temp);
			return null;
        }
        // 由最新的RR间期求心率
		temp = Math.round(1/((float)(RRList.get(RRList.size()-1)-RRList.get(RRList.size()-2))/1000)*60); 
		rateList.add(temp);         
	    ArrayList<Float> copyRateList = (ArrayList<Float>) rateList.clone();        	        
        for ( int i = 0; i < 2; i++ )        //去掉心率序列中的最大值和最小值
        {
        	float tempMax = copyRateList.get(0), tempMin = copyRateList.get(0);
        	int maxIndex = 0, minIndex = 0;
        	// The bound is 12 on the first pass and 10 on the second, matching the list size each
        	// time, so every remaining rate is scanned.
        	for ( int j = 1; j < judgeLen - 1 - i * 2; j++ )
        	{
        		if ( tempMax < copyRateList.get(j) )
        		{
        			tempMax = copyRateList.get(j);
        			maxIndex = j;
        		}
        		if ( tempMin > copyRateList.get(j) )
        		{
        			tempMin = copyRateList.get(j);
        			minIndex = j;
        		}
        	}
        	// The larger index is removed first so that the smaller index still points at the same
        	// element.
        	if ( maxIndex > minIndex )
        	{
        		copyRateList.remove(maxIndex);
        		copyRateList.remove(minIndex);
        	}
        	else if ( maxIndex < minIndex )
        	{
        		copyRateList.remove(minIndex);
        		copyRateList.remove(maxIndex);
        	}
        	else
        	{
        		// Max and min share an index only when both stay at 0, which happens when every
        		// rate equals the first; indices 1 and 0 are then removed, so two equal rates
        		// still go.
        		if (maxIndex == 0)
        		{
        			copyRateList.remove(minIndex + 1);
        			copyRateList.remove(maxIndex);
        		}
        		else if ( maxIndex == copyRateList.size() - 1 )
        		{
        			copyRateList.remove(minIndex);
        			copyRateList.remove(maxIndex - 1);
        		}
        		else
        		{
        			copyRateList.remove(minIndex);
        			copyRateList.remove(maxIndex - 1);
        		}
        	}
        }
        
        float stdSeg = bAlgorithm.getArrayListStd(copyRateList);
       
        /* RR间期的起始时刻明确 */
        startTime = RRList.get(0);
        stopTime = RRList.get(judgeLen-1);
        
        // Dropping the oldest position and rate leaves 12 positions and 11 rates between calls, so
        // each later call refills to 13 and checks a new window.
        RRList.remove(0);
        rateList.remove(0);
        //心率标准差过大时标记异常
        if (stdSeg > 7.5 )
        {
        	return new EcgMark ( startTime, stopTime, EcgMark.TYPE_GROUP_PHYSIO, EcgMark.PHYSIO_ABNORMAL, 12);
        }
        return null;
    }
}
