/*
 * Turns a stream of R-peak times into heart-rate marks. Each hrCheck call stores a strictly later
 * R time in RRList and its spacing from the previous one in tempList, so calls must come in time
 * order on one instance. Until judgeLen R times are held, the rate comes from the running mean in
 * tempSum. After that the window slides one beat per call and the rate comes from a trimmed mean
 * of the last judgeLen-1 spacings.
 */
package com.velneren.algorithm.dsp;

import com.velneren.algorithm.types.EcgMark;

import java.util.ArrayList;

public class HRCheck {
    BasicAlgorithm bAlgorithm = new BasicAlgorithm();
    //RR判据构造时需要多少个点
    static int judgeLen = 13;
    /**
     * R times in arrival order. After warm-up this holds judgeLen-1 entries between calls and
     * briefly judgeLen inside one.
     */
    ArrayList<Long> RRList = new ArrayList<Long>();
    ArrayList<Float> tempList = new ArrayList<Float>();
    long startTime, stopTime;
    /**
     * Running sum of spacings, updated only during warm-up; the trimmed branch never reads it.
     */
    float tempSum = 0;

    /**
     * 心率检测
     * @param rLocation R点的位置（绝对时间）
     * @return 心率检测结果
     */
    public EcgMark hrCheck(long rLocation) {
        float temp = 0;
        //R 点列表是空的
        if (RRList.size() == 0) {
            this.RRList.add(rLocation);
        } else {
            //新来的 R 点时间小于或等于列表最后一个 R 点时间，丢弃
            if (this.RRList.get(this.RRList.size() - 1) >= rLocation) {
                // A repeated or earlier time is not stored, so the list stays strictly increasing.
                return null;
            } else {
                //新来的 R 点时间大于列表最后一个 R 点时间
                this.RRList.add(rLocation);
            }
        }
        //未到 2 个 R 点，不进行判断
        if (this.RRList.size() < 2) {
            // Reached only on the very first call, when no spacing exists yet.
            return null;
        } else if (this.RRList.size() >= 2 && this.RRList.size() < judgeLen) {
            //已经到了 2 个，但是没有到第 judgeLen 个 R 点

            //当前相邻两个 R 点间隔
            temp = (this.RRList.get(this.RRList.size() - 1) - this.RRList
                    .get(this.RRList.size() - 2)) * 1f / 1000;
            // Example: R times 1000 and 1800 give a spacing of 800/1000 = 0.8, a mean of 0.8 and a
            // rate of round(60/0.8) = 75.
            this.tempList.add(temp);
            //R 点间隔汇总
            tempSum += temp;
            //间隔的均值：R 点的数量是(间隔的数量+1)
            // 心跳为：60 / 间隔的均值
            // 返回的标记起始时间是第一个R点，终止时间是最后一个R点
            return new EcgMark(this.RRList.get(0),
                    this.RRList.get(this.RRList.size() - 1), EcgMark.TYPE_GROUP_PHYSIO, EcgMark.PHYSIO_HR,
                    Math.round(1 / (tempSum / (this.RRList.size() - 1)) * 60f));
        } else {
            temp = (this.RRList.get(this.RRList.size() - 1) - this.RRList
                    .get(this.RRList.size() - 2)) * 1f / 1000;
            this.tempList.add(temp);            //R点间隔均值判据：两轮各去除一个最大值和一个最小值

            // The trim works on a copy so tempList keeps all 12 spacings for the next window. Two
            // rounds each drop one largest and one smallest value, leaving 8 to average.
            ArrayList<Float> copyRRList = (ArrayList<Float>) tempList.clone();
            float tempMax, tempMin;
            int maxIndex, minIndex;
            for (int i = 0; i < 2; i++) {
                //以第一个间隔作为初值
                tempMax = copyRRList.get(0);
                tempMin = copyRRList.get(0);
                maxIndex = 0;
                minIndex = 0;
                //在当前剩余的间隔中查找最大值和最小值
                for (int j = 1; j < judgeLen - 1 - i * 2; j++) {
                    if (tempMax < copyRRList.get(j)) {
                        tempMax = copyRRList.get(j);
                        maxIndex = j;
                    }
                    if (tempMin > copyRRList.get(j)) {
                        tempMin = copyRRList.get(j);
                        minIndex = j;
                    }

                }
                //去除本轮的最大值和最小值
                if (maxIndex > minIndex) {
                    // remove gets an int, so these are index removals. The larger index goes first
                    // so the smaller one still points at the same element.
                    copyRRList.remove(maxIndex);
                    copyRRList.remove(minIndex);
                } else if (maxIndex < minIndex) {
                    copyRRList.remove(minIndex);
                    copyRRList.remove(maxIndex);
                } else if (maxIndex == 0) {
                    // Equal indices can only both be 0, meaning all spacings are equal, so
                    // removing indices 1 and 0 drops two equal values.
                    copyRRList.remove(minIndex + 1);
                    copyRRList.remove(maxIndex);
                } else if (maxIndex == copyRRList.size() - 1) {
                    copyRRList.remove(minIndex);
                    copyRRList.remove(maxIndex - 1);
                } else {
                    copyRRList.remove(minIndex);
                    copyRRList.remove(maxIndex - 1);
                }
            }

            float meanSeg = bAlgorithm.getArrayListMean(copyRRList);// 去除最大值和最小值后剩余间隔的平均值
            startTime = this.RRList.get(0);//起始点时间为R01
            stopTime = this.RRList.get(judgeLen - 1);//结束点时间为R(judgeLen)
            //第一个R点和间隔去掉
            this.RRList.remove(0);
            this.tempList.remove(0);

            return new EcgMark(startTime, stopTime, EcgMark.TYPE_GROUP_PHYSIO, EcgMark.PHYSIO_HR,
                              Math.round(1 / meanSeg * 60f));
        }
    }

}
