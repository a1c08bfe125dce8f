/*
 * Screens a stream of RR intervals for an irregular rhythm and returns mark 32 when it finds one.
 * There are two triggers: a run of five or more consecutive type-2 beats, and a statistical test
 * once 128 intervals are held. The test combines RMSSD of the trimmed intervals, a turning-point
 * ratio scored as a normal-distribution probability, and histogram entropy. Both triggers need the
 * marked span to start more than 2000 ms after theDeviceStartTime.
 */
package com.velneren.algorithm.dsp;

import com.velneren.algorithm.types.EcgMark;

import java.util.ArrayList;

public class FibDetection {
    BasicAlgorithm bAlgorithm = new BasicAlgorithm();

    /**
     * Number of intervals the statistical test needs, so the 128th call is the first to run it.
     */
    int judgeLen = 128;
    /**
     * Mean and standard deviation of the normal distribution the turning-point ratio is scored
     * against.
     */
    float tprMean = 0.65625f;
    float tprStd = (float) Math.sqrt(0.001369222);
    ArrayList<Integer> typeList = new ArrayList<Integer>();
    ArrayList<Float> RRList = new ArrayList<Float>();

    long startTime , stopTime;


    /**
     * rr is in seconds and currentRTime in milliseconds. Five or more consecutive type-2 beats
     * raise mark 32 straight away. With at least 128 intervals, the statistical test can raise the
     * same mark.
     */
    public EcgMark fibDect(float rr, int type, long currentRTime, long theDeviceStartTime) {
        this.stopTime = currentRTime;

        RRList.add(rr);
        // Any other type clears the run, so five type-2 beats must arrive back to back. Every
        // further type-2 beat in the same run can return the mark again.
        if(type==2){
            typeList.add(type);
            // Walks back over the last four RR values, seconds turned to ms, from the current R
            // time to estimate an episode start.
            if(typeList.size()>=5){
                this.startTime = currentRTime;
                int tempInt = RRList.size();
                for(int i=0;i<4;i++){
                    startTime = (long) (this.startTime - RRList.get(tempInt-1-i) * 1000);
                }
                // If the span starts within 2000 ms of the device start, nothing is returned here
                // and the statistical test still runs.
                if(this.startTime - theDeviceStartTime > 2000){
                    return new EcgMark(this.startTime, this.stopTime, EcgMark.TYPE_GROUP_PHYSIO, EcgMark.PHYSIO_ABNORMAL, 32);
                }
            }
        }else {
            typeList.clear();
        }

        if(RRList.size()>=judgeLen){

            float entropy = 0;		//	Calculate entropy
            float tprStats = 0;	//	Turning point statistic
            float[] group = new float[17];  	//	Histogram bins
            // The trimmed copy feeds RMSSD, range and histogram; the untrimmed RRList feeds the
            // mean and the turning points.
            ArrayList<Float> copyRRList = (ArrayList<Float>) RRList.clone();

            // Drop the 8 largest and 8 smallest intervals
            for (int i=0,j;i < 8;i++){
                float tempMax = copyRRList.get(0);
                float tempMin = copyRRList.get(0);
                int maxIndex = 0;
                int minIndex = 0;
                // Pass i scans only the first judgeLen - 2i entries, the size left after i
                // removals of two, e.g. 128 then 126.
                for (j=1;j < judgeLen - i*2;j++){
                    if (tempMax < copyRRList.get(j)){
                        tempMax = copyRRList.get(j);
                        maxIndex = j;
                    }
                    if (tempMin > copyRRList.get(j)){
                        tempMin = copyRRList.get(j);
                        minIndex = j;
                    }
                }
                // Removing the higher index first keeps the lower index valid. maxIndex equals
                // minIndex only when both stay 0 because no later value differed, and then the
                // first two entries go.
                if (maxIndex > minIndex){
                    copyRRList.remove(maxIndex);
                    copyRRList.remove(minIndex);
                }else if (maxIndex < minIndex){
                    copyRRList.remove(minIndex);
                    copyRRList.remove(maxIndex);
                }else if (maxIndex == 0){
                    copyRRList.remove(minIndex+1);
                    copyRRList.remove(maxIndex);
                }else if (maxIndex == copyRRList.size()-1){
                    copyRRList.remove(minIndex);
                    copyRRList.remove(maxIndex-1);
                }else {
                    copyRRList.remove(minIndex);
                    copyRRList.remove(maxIndex-1);
                }
            }

            float meanSeg = bAlgorithm.getArrayListMean(RRList);

            //	Variability of adjacent heartbeat intervals
            float[] difference = bAlgorithm.diffArray(bAlgorithm.arrayListFloatToArray(copyRRList));
            // Squared successive differences are summed, divided by 128 and by the mean interval,
            // then square-rooted; the test needs this above 0.1.
            float rmssd = (float) Math.sqrt(bAlgorithm.sumArray(bAlgorithm.getArrayDotSquare(difference))/judgeLen /meanSeg);

            //	Extremum judgment, TPR statistic
            int i=0;
            for(int j=1;j<RRList.size()-1;j++){
                // A turning point is above both neighbours or below both, which makes the product
                // positive; ties count as neither. With 128 intervals the ratio divides by 126.
                if((RRList.get(j) - RRList.get(j-1))*(RRList.get(j)-RRList.get(j+1)) > 0){
                    i++;
                }
            }
            float tpr = (float) i/(RRList.size()-2);

            float maxSeg = bAlgorithm.getmax(bAlgorithm.arrayListFloatToArray(copyRRList));
            float minSeg = bAlgorithm.getmin(bAlgorithm.arrayListFloatToArray(copyRRList));

            //	Number of divided groups
            float step = (maxSeg - minSeg)/16;
            if(step != 0){
                // Rounding (v - min)/step reaches 16 at the maximum, hence 17 bins, and the 112
                // trimmed values are counted. When all trimmed values are equal, step is 0 and
                // entropy stays 0.
                for(i=0;i<judgeLen-16;i++){
                    group[Math.round((copyRRList.get(i) - minSeg)/step)] = 1+group[Math.round((copyRRList.get(i) - minSeg)/step)];
                }
                float tempSum = bAlgorithm.sumArray(group);
                for(i=0;i<group.length;i++){
                    group[i] = group[i]/tempSum;
                }
                // entropy

                for (i=0;i < group.length;i++){
                    if (group[i] > 0 ){
                        entropy = (float) (entropy + group[i]*Math.log(group[i]));
                    }
                }
            }


            // The natural-log sum is divided by -ln(16) = -2.7726, so 16 even bins give 1.
            entropy = (float) ((entropy)/(-2.7726));

            // tprStats is the normal CDF of tpr; the test needs it at most 0.9999 and entropy
            // above 0.7.
            tprStats = 0.5f*(1+getErf(tprMean,tprStd,tpr));

            // The span covers all held intervals, summed in seconds and turned to ms, ending at
            // the current R. The oldest interval is then dropped, so the window slides by one per
            // test.
            this.startTime = this.stopTime - (long)(bAlgorithm.sumArray(bAlgorithm.arrayListFloatToArray(RRList))*1000f);
            RRList.remove(0);


            if(rmssd>0.1f &&
                    tprStats<=0.9999&&
                    entropy>0.7 &&(this.startTime- theDeviceStartTime) > 2000){

                return new EcgMark(this.startTime, this.stopTime, EcgMark.TYPE_GROUP_PHYSIO, EcgMark.PHYSIO_ABNORMAL, 32);
            }

        }else {
            return null;
        }
        return null;
    }


    /**
     * erf by trapezoid integration of f from 0 to the normalised value, scaled by 2 over the root
     * of pi.
     */
    private float getErf(float mean,float std, float data){
        // Normalize, then integrate numerically
        return (float) (2/Math.sqrt(BasicAlgorithm.pi))*getIntegral(0f,(float)((data - mean)/std/Math.sqrt(2)));
    }


    /**
     * e to the power -x squared, with e given as 2.71828.
     */
    private float f(float x){
        return (float) Math.pow(2.71828f, -1 * x * x);
    }

    /**
     * Trapezoid rule with strips of width |xn - x0| / 1000. x0 sets only the width and the loop
     * starts at 0, which matches the only caller.
     */
    private float getIntegral(float x0,float xn){
        int n = 1000;
        float h = Math.abs(xn - x0) / n;
        float sum = 0;
        for (float xi = 0; xi <= xn; xi += h)
        {
            sum += (f(xi) + f(xi + h)) * h / 2;
        }
        return sum;
    }
}
