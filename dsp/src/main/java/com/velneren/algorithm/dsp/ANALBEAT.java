/*
 * Finds the landmarks of one beat held as 100 samples: the flat baseline before and after the QRS
 * complex, QRS onset and offset from the steepest rise and fall, the dominant peak and its
 * polarity, the amplitude, the P onset and the T end. Each baseline search slides a 5- or 8-sample
 * window and asks IsoCheck whether that stretch is flat. The QRS bounds are first set from slopes,
 * then snapped to nearby flat segments, then adjusted for a slow decline after the complex and
 * kept past the fiducial point. Results go by index into a fresh array, and no state is kept
 * between calls.
 */
package com.velneren.algorithm.dsp;

/**
 * 波形分析
 */
public class ANALBEAT 
{
    private static final int ISO_LIMIT = 20;
    private final static int BEATLGTH = 100;
    private static final int  FIDMARK = 40;
    private static final int  BEAT_MS150 = 15;
    private static final int  INF_CHK_N  = 4;
    private static final int  ISO_LENGTH1 = 5;
    
    
    
    /**
     * beat must hold at least BEATLGTH samples with the fiducial point at FIDMARK; detect[0..9]
     * and detect[13] are filled, detect[0] the P onset and detect[13] the T end.
     */
    public int[] AnalyzeBeat(int[] beat){
    	int j;
    	int i,onset,offset,Rset,amp,beatBegin,beatEnd,flag,isoLevel;
        int isoStart,isoEnd;
        int minV1,maxV1,minV2,maxV2,Xmin1,Xmax1,Xmin2,Xmax2,minV,maxV;
        int maxSlope, maxSlopeI, minSlope, minSlopeI ;
	    	
	    int detect[]= new int [14];
	    int isobeat8[]= new int [8];
	    int isobeat5[]= new int [5];

        // 查找起始等电位线
        i = 32;
        for (j=0; j<8; j++) {
            isobeat8[j] = beat[i+j];
        }
        // The first pass re-tests the starting window, so when the loop stops the flat window
        // begins at i+1. If the search reaches index 0, a shorter 5-sample window is tried from
        // 35.
        while (i > 0 && IsoCheck(isobeat8, 8) == 0) {
            for (j=0; j<8; j++) {
                isobeat8[j] = beat[i+j];
            }
            i--;
        }
        if (i == 0) {
            i = 35;
            for (j=0; j<5; j++) {
                isobeat5[j] = beat[i+j];
            }
            while (i > 0 && IsoCheck(isobeat5, 5) == 0) {
                for (j=0; j<5; j++) {
                    isobeat5[j] = beat[i+j];
                }
                i--;
            }
            // A 5-sample search that also runs down to index 0 leaves isoStart at 4, a value
            // tested again after the QRS search.
            isoStart = i + 4;
        }	            	
        else{
            isoStart = i + 7;
        }
        // 查找终止等电位线
        i = FIDMARK;
        for (j=0; j<5; j++) {
            isobeat5[j] = beat[i+j];
        }
        // Scans forward from the fiducial point for 5 flat samples; stopping at 95 keeps the
        // window, at most beat[94..98], inside the beat.
        while (i<95&&IsoCheck(isobeat5, 5) == 0) {
            for (j=0; j<5; j++) {
                isobeat5[j] = beat[i+j];
            }
            i++;
        }

        isoEnd = i;
        // 寻找QRS波群上升斜率和下降斜率的最大、最小值
        i = 25;
        // The steepest rise and fall of the first difference are sought over samples 24 to 54.
        maxSlope = minSlope = beat[i] - beat[i-1];
        minSlopeI = maxSlopeI = i;
        for (i=25; i<55; i++) {
            int slope = beat[i] - beat[i-1];
            if (slope > maxSlope) {
                maxSlope = slope;
                maxSlopeI = i;
            }
            else if (slope < minSlope) {
                minSlope = slope;
                minSlopeI = i;
            }
        }
        // Both slopes take the smaller magnitude so the quarter thresholds match; a rise of 40 and
        // a fall of -60 leave 40 and -40, giving thresholds 10 and -10.
        if (maxSlope > -minSlope) {
            maxSlope = -minSlope;
        }
        else {
            minSlope = -maxSlope;
        }
        // When the rise comes before the fall, the onset is traced back from the rise and the
        // offset forward from the fall; the else branch mirrors this for a complex that falls
        // first.
        if (maxSlopeI < minSlopeI) {   //rSet < sSet
            
            i = maxSlopeI;
            // Walks back while the rise stays above a quarter of the peak slope, then puts the
            // onset one sample before the point where it eases.
            while (i > 0 && (beat[i] - beat[i-1]) > maxSlope>>2) {
                i--;
            }
            onset = i-1;
            
            // Looks up to 4 samples further back for another steep rise; if one starts in that
            // span, the onset moves back past it.
            while (i > 0 && i > onset-4 && (beat[i] - beat[i-1]) <= maxSlope>>2) {
                i--;
            }
            if (i > onset-4) {
                while (i > 0 && (beat[i] - beat[i-1]) > maxSlope>>2) {
                    i--;
                }
                onset = i-1;
            }

            // A steep fall within 4 samples just before the rise pushes the onset back to where
            // that fall begins.
            i = onset + 1;
            while (i > 0 && i > onset-4 && 
                   (beat[i-1] - beat[i]) < maxSlope>>2) {
                i--;
            }
            if (i > onset-4) {
                while (i > 0 && ((beat[i-1] - beat[i]) > maxSlope>>2)) {
                    i--;
                }
                onset = i - 1;
            }
            
            /* Test for accurate offset estimate */      
            i = minSlopeI;
            // The offset is traced forward until the fall eases below a quarter of its peak, with
            // the same 4-sample look-ahead for a second steep fall. The i>0 and i<BEATLGTH checks
            // keep every index inside the beat.
            while (i > 0 && i < BEATLGTH && 
                   (beat[i] - beat[i-1]) < minSlope>>2) {
                i++;
            }
            offset = i;
            while (i > 0 && i < BEATLGTH && i < offset+4 && 
                   (beat[i] - beat[i-1]) >= minSlope>>2) {
                i++;
            }
            if (i < offset+4) {
                while (i > 0 && i < BEATLGTH && 
                       (beat[i] - beat[i-1]) < minSlope>>2) {
                    i++;
                }
                offset = i;
            }
       
            i = offset;
            // A steep rise right after the fall moves the offset to its end, and a further steep
            // fall within 6 samples extends it again.
            while (i > 0 && i < BEATLGTH && i < offset+4 && 
                   (beat[i-1] - beat[i]) > minSlope>>2) {
                i++;
            }
            if ( i < offset+4) {
                while (i > 0 && i < BEATLGTH && 
                       (beat[i-1] - beat[i]) < minSlope>>2) {
                    i++;
                }
                offset = i;
    
                while (i > 0 && i < BEATLGTH && i < offset+6 && 
                       (beat[i] - beat[i-1]) > minSlope>>2) {
                    i++;
                }
                if ( i < offset+6) {
                    while (i > 0 && i < BEATLGTH && 
                           (beat[i] - beat[i-1]) < minSlope>>2) {
                        i++;
                    }
                    offset = i;
                }
            }
        }
        else {   //rSet>sSet
            // In the mirrored case, the onset comes from the steepest fall and the offset from the
            // steepest rise, with the same look-back and look-ahead checks using opposite signs.
            i = minSlopeI;
            while (i > 0 && (beat[i] - beat[i-1]) < minSlope>>2) {
                i--;
            }
            onset = i-1;
            
            while (i > 0 && i > onset-4 && (beat[i] - beat[i-1]) >= minSlope>>2) {
                i--;
            }
            if (i > onset-4) {
                while (i > 0 && (beat[i] - beat[i-1]) < minSlope>>2) {
                    i--;
                }
                onset = i-1;
            }

            i = onset + 1;
            while (i > 0 && i > onset-4 && 
                   (beat[i-1] - beat[i]) > minSlope>>2) {
                i--;
            }
            if (i > onset-4) {
                while (i > 0 && ((beat[i-1] - beat[i]) < minSlope>>2)) {
                    i--;
                }
                onset = i - 1;
            }
                  
            i = maxSlopeI;
            while (i > 0 && i < BEATLGTH && 
                   (beat[i] - beat[i-1]) > maxSlope>>2) {
                i++;
            }
            offset = i;
            while (i > 0 && i < BEATLGTH && i < offset+4 && 
                   (beat[i] - beat[i-1]) <= maxSlope>>2) {
                i++;
            }
            if (i < offset+4) {
                while (i > 0 && i < BEATLGTH && 
                       (beat[i] - beat[i-1]) > maxSlope>>2) {
                    i++;
                }
                offset = i;
            }
    
            i = offset;
            while (i > 0 && i < BEATLGTH && i < offset+4 && 
                   (beat[i-1] - beat[i]) < maxSlope>>2) {
                i++;
            }
            if ( i < offset+4) {
                while (i > 0 && i < BEATLGTH && 
                       (beat[i-1] - beat[i]) > maxSlope>>2) {
                    i++;
                }
                offset = i;
            }
        }
        // isoStart of 4 means the 5-sample search ran down to index 0, so a later onset replaces
        // it. Otherwise, an onset less than 5 samples after the flat segment is pulled back onto
        // it.
        if (isoStart == 4 && onset > isoStart) {
            isoStart = onset;
        }
        else if (onset-isoStart < ISO_LENGTH1) {                                   
            onset = isoStart;
        }
        
        // An offset within 5 samples of the flat segment after the QRS moves onto it; for example,
        // offset 58 with isoEnd 61 becomes 61.
        if ( isoEnd-offset < ISO_LENGTH1) {                          
            offset = isoEnd;
        }

        /* Find maximum and minimum */
        isoLevel=beat[isoStart];
        // Extremes are taken separately before the midpoint and from the offset back to the
        // midpoint, so that peaks early and late in the complex can be compared.
        for (minV1 = maxV1 = beat[i = onset],Xmax1 = Xmin1 = i;
             i < (onset+offset)>>1; i++) {
            if (beat[i] > maxV1) {
                maxV1 = beat[i];
                Xmax1 = i;
            }
            else if (beat[i] < minV1) {
                minV1 = beat[i];
                Xmin1 = i;
            }
        }
        for (minV2 = maxV2 = beat[i = offset],Xmax2 = Xmin2 = i;
             i >= (onset+offset)>>1; i--) {
            if (beat[i] > maxV2) {
                maxV2 = beat[i];
                Xmax2 = i;
            }
            else if (beat[i] < minV2) {
                minV2 = beat[i];
                Xmin2 = i;
            }
        }
         
        // Rset starts at the early maximum with flag 1. The branches below may move it to a taller
        // late maximum, or, for a mainly downward complex, to the deeper minimum with flag 0.
        Rset = Xmax1;
        flag = 1;
        /* R and S wave */
        if (Xmax1 > onset && Xmin2 < offset) {
            // The late maximum wins only if it is taller and lies more than an eighth of the QRS
            // width before the offset; a width of 40 needs it more than 5 samples away.
            if ( (maxV1 < maxV2) && (offset - Xmax2) > ((offset - onset) >>3))  {
                    Rset = Xmax2;
             
            } 
        }
        else if ((Xmin1 > onset && Xmax2 < offset) ||
                 (Xmax1 > onset && Xmax2 < offset)){  /* Q and R wave */
            if (maxV1 < maxV2) {
                Rset = Xmax2;
            }
        }
         else {             /* S wave */
             if (Xmin1 > onset && Xmin2 < offset) {
                 if (minV1 < minV2) {
                     Rset = Xmin1;
                 }
                 else {
                     Rset = Xmin2;
                 }
                 flag = 0;
            }
         } 
         
         maxV = Math.max (maxV1, maxV2);
         minV = Math.min (minV1, minV2);
         amp = maxV - minV;

         /* Test for decelerating slope after QRS-complex */
         if (beat[onset] - beat[offset] > (((maxV - minV) >> 2) + 
                                            ((maxV - minV) >> 3))) {
             // This runs when the onset sits above the offset by more than 3/8 of the amplitude;
             // an amplitude of 200 needs over 75. The offset then moves forward while the rise
             // exceeds half of the steepest rise found within 10 samples. maxSlope is overwritten
             // here, so detect[9] then holds that rise.
             maxSlopeI = offset;
             for (i = offset, maxSlope = beat[offset] - beat[offset-1];
                  i < offset+10 && i < BEATLGTH; i++) {
                 int slope = beat[i] - beat[i-1];
                 if (slope > maxSlope) {
                     maxSlope = slope;
                   maxSlopeI = i; 
                 }
              }
              if (  maxSlope > 0) {
              i = maxSlopeI;
              while (i < BEATLGTH-1 && 
                     (beat[i]-beat[i-1]) > maxSlope/2) {
                  i++;
               }
              offset = i;  
             }
        }  

        /* offset不能早于基准点，否则按基准点对称调整 */
        if (offset < FIDMARK) {
            // An offset before the fiducial point is mirrored past it; for example, 35 becomes 45.
            offset = FIDMARK+(FIDMARK-offset);
        }
        /* Find P-wave onset */
        i = BEAT_MS150;
        // The P-onset window covers the 8 samples before i, starting at beat[7..14], and moves
        // back one sample at a time; it stops at 7 if nothing is flat.
        for (j=0; j<8; j++) {
            isobeat8[j]=beat[i+j-8];
        }
        while (i >= INF_CHK_N*2 && IsoCheck(isobeat8, 8) == 0) {
            i--;
            if(i>= INF_CHK_N*2){
            	for (j=0; j<8; j++) {
                    isobeat8[j] = beat[i+j-8];
                }
            }           	
        }
        // beatBegin is 15 when the first window is already flat and 7 when no flat window was
        // found; otherwise it marks the flat window found in between.
        beatBegin = i;

        /* 根据起始附近的等电位段调整起点 */
        if( beatBegin == BEAT_MS150 ) { 
            // When the start is already flat, beatBegin moves forward to the last flat position,
            // stopping 5 samples before the onset.
            for (j=0; j<8; j++) {
                isobeat8[j] = beat[i+j-8];
            }  
            while (i < onset-5 && IsoCheck(isobeat8, 8) == 1) {
                 i++;
                 for (j=0; j<8; j++) {
                     isobeat8[j] = beat[i+j-8];
                 }
             }
            beatBegin = i-1;
        }
        else if (beatBegin == INF_CHK_N*2-1) {
            // When nothing flat was found, the search turns forward, first to a flat window and
            // then past it. beatBegin is set where that flatness ends, if that is before the
            // onset.
            int isoOn = Math.max(0, i-8);
            for (j=0; j<8; j++) {
                isobeat8[j] = beat[isoOn+j];
            }
            while (i < onset && IsoCheck(isobeat8, 8) == 0) {
                i++;
                isoOn = Math.max(0, i-8);
                for (j=0; j<8; j++) {
                    isobeat8[j] = beat[isoOn+j];
                }
            }
            if (i < onset) {
                isoOn = Math.max(0, i-8);
                for (j=0; j<8; j++) {
                    isobeat8[j] = beat[isoOn+j];
                }
                while (i < onset && IsoCheck(isobeat8, 8) == 1) {
                    i++;
                    isoOn = Math.max(0, i-8);
                    for (j=0; j<8; j++) {
                        isobeat8[j] = beat[isoOn+j];
                    }
                }
                if (i < onset) {
                    beatBegin = i-1;
                }
            }
        }
        /* Find T-wave end */
        i = 70;
        // The T end is the first position from 70 with 8 flat samples; the bound 93 keeps the
        // window, at most beat[92..99], inside the beat.
        for (j=0; j<8; j++) {
            isobeat8[j] = beat[i+j];
        }
        while (i < 93 && IsoCheck(isobeat8, 8) == 0) {
            for (j=0; j<8; j++) {
                isobeat8[j] = beat[i+j];
            }
            i++;
        }
        beatEnd = i;

        // detect[10] to detect[12] are never set and stay 0.
        detect[0] = beatBegin;
        detect[1] = onset;
        detect[2] = offset;
        detect[3] = Rset;
        detect[4] = amp;
        detect[5] = flag;
        detect[6] = isoLevel;
        detect[7] = isoStart;
        detect[8] = isoEnd;
        detect[9] = maxSlope; 
        detect[13] = beatEnd;
        
        return detect;
    }
    
    /**
     * Returns 1 when the spread of the first isoLength samples is under 20 units; for example,
     * values from 100 to 118 spread 18 and count as flat.
     */
    private static int IsoCheck(int[] data, int isoLength) {
        int maxV, minV, i;
        maxV = minV = data[0];
        i = 1;
        while(i < isoLength) {
            if (data[i] > maxV) {
                maxV = data[i];
            }
            else if (data[i] < minV) {
                minV = data[i];
            }
            i++;
        }
        if (maxV - minV < ISO_LIMIT) {
            return 1;
        }
        else {
            return 0;
        }
    }
    
    
}
