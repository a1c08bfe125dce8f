/*
 * Runs a multi-lead ECG pipeline on one background thread. Frames put on the input queue are split
 * into leads, filtered per lead, recombined and put on the output queue. For 500 sps streams, lead
 * 0 also drives the VF detector, beat classification, RR-interval checks (pafDetect, fibD),
 * heart-rate checks and abEcgCheck, and their marks go to markOut. The first frame fixes lead
 * count and rate. Any time gap, or any change of rate or lead count, rebuilds the filters and
 * restarts the detectors. Beat state (beats, rr, rLocation) lives in the outer object, but after
 * construction only the worker touches it.
 */
package com.velneren.algorithm.dsp;

import com.velneren.algorithm.dsp.types.EcgWaveBR;
import com.velneren.algorithm.types.Ecg;
import com.velneren.algorithm.types.EcgMark;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

public class DspEngineEx {
    /**
     * Frames handed to the worker; putEcg blocks while this queue is full.
     */
    public BlockingQueue<Ecg> input;
    public BlockingQueue<Ecg> output;
    /**
     * Filled by putMark on the caller's thread; the list is a plain ArrayList.
     */
    public List<EcgMark> markIn;
    /**
     * Receives every mark the worker produces through add, which on a BlockingQueue throws if a
     * bounded queue has no room.
     */
    public BlockingQueue<EcgMark> markOut;
    public String infoId;
    /**
     * Holds the latest mark from vfDetect or fibD just long enough to test it for null before
     * forwarding.
     */
    private EcgMark ecgMarkT = null;
    BeatDectAndClassify beatDectAndClassify;
    Beats beats;
    /**
     * rr[0] is the previous qualifying R time in ms, and 0 means none since start or restart;
     * rr[1] is the current one. Their difference is the RR interval fed to pafDetect and fibD.
     */
    long []rr = new long[2];
    /**
     * This is a sliding window of the last two R locations. Marks run from get(0), the previous
     * beat, to the current one; for the first beat both are the same R.
     */
    private ArrayList<Long> rLocation = new ArrayList<>();
    private DspThread dspThrd;

    /**
     * Starts the worker at once, so the queues passed in must be usable before construction.
     * infoId is not set here.
     */
    public DspEngineEx(BlockingQueue<Ecg> input, BlockingQueue<Ecg> output, BlockingQueue<EcgMark> markOut) {
        this.input = input;
        this.output = output;
        this.markIn = new ArrayList<EcgMark>();
        this.markOut = markOut;
        dspThrd = new DspThread(input, output, markOut);
        dspThrd.start();
    }

    /**
     * Blocks until the input queue has room; if the caller is interrupted, the frame is dropped
     * and only a stack trace is printed.
     */
    public void putEcg(Ecg ecg) {
        try {
            this.input.put(ecg);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /*
     * 输入标记
     */
    public void putMark(EcgMark mark) {
        this.markIn.add(mark);
    }

    /**
     * Worker owning the filter chains, the warm-up amplitude window and the per-stream detectors.
     * Its run loop has no exit, because interruptions are caught and the loop goes on.
     */
    private class DspThread extends Thread {
        BlockingQueue<Ecg> input;
        BlockingQueue<Ecg> output;
        BlockingQueue<EcgMark> markOut;
        private String infoId;
        long timeStartPrev;
        long timeStopPrev;
        int ecgType;
        /**
         * ecgType, sps and both time fields start at -1 as an unconfigured sentinel, which sends
         * the first frame into the setup branch.
         */
        int sps;
        long theDeviceStartTime = 0;
        /**
         * Counter for PHYSIO_BR marks. Starting at 3 makes the first heart-rate mark emit one.
         */
        int brFre=3;
        BaseFilter []filter0;
        BaseFilter []filterI;
        BaseFilter []filterII;
        BaseFilter []filterIII;
        BaseFilter []filterIV;
        BaseFilter []filterAll;
        EcgWaveBR[] ecgWavesBR;

        /**
         * Rolling 40-frame window of the per-frame max and min of filtered lead 0, used to decide
         * whether the signal swings enough for VF detection.
         */
        float[] DataTestMax = new float[40];
        float[] DataTestMin = new float[40];
        /**
         * True while the window is first being filled; count is the next slot to write.
         */
        boolean initFlag = true;
        int count = 0;
        BaseAnalyzer Analyzerbr;
        FibDetection fibD = new FibDetection();
        PafDetect pafDetect = new PafDetect();

        // 室颤参数初始化
        VFdetect vfDetect = new VFdetect();
        HRCheck checkHR = new HRCheck();
        ABEcgCheck abEcgCheck = new ABEcgCheck();


        public DspThread(BlockingQueue<Ecg> input, BlockingQueue<Ecg> output, BlockingQueue<EcgMark> markOut) {
            this.input = input;
            this.output = output;
            this.markOut = markOut;
            timeStartPrev = -1;
            timeStopPrev = -1;
            ecgType = -1;
            sps = -1;

            filterI = null;
            filterII = null;
            filterIII = null;
            filterIV = null;

            beatDectAndClassify = new BeatDectAndClassify();
        }

        public void run() {
            while (true) {
                try {
                    Ecg ecg = this.input.take();
                    // All four sentinels still at -1 means no frame has been seen yet.
                    if (ecgType == -1 && sps == -1 && timeStartPrev == -1
                            && timeStopPrev == -1) {
                        ecgType = ecg.getType();
                        sps = ecg.getSps();
                        timeStartPrev = ecg.getStartTime();
                        timeStopPrev = ecg.getStopTime();
                        theDeviceStartTime = timeStartPrev;

                        // Every per-lead array is sized by the lead count carried in the frame's
                        // type.
                        ecgWavesBR = new EcgWaveBR[ecgType];

                        filter0 = new BaseFilter[ecgType];
                        filterI = new BaseFilter[ecgType];
                        filterII = new BaseFilter[ecgType];
                        filterIII = new BaseFilter[ecgType];
                        filterIV = new BaseFilter[ecgType];
                        filterAll = new BaseFilter[ecgType];



                        // beatClassify is called with true on setup and on every restart, and the
                        // returned beats replaces whatever was held.
                        beats = beatDectAndClassify.beatClassify(0, true);

                        for(int m=0;m<ecgType;m++){
                            ecgWavesBR[m] = new EcgWaveBR(sps * 10000);

                            // Only 500 and 1000 sps get filters. At 500 sps six are built per
                            // lead, of which run uses filter0, filterI, filterIII and filterIV.
                            if (sps == 500) {
                                filter0[m] = new MedFilter();
                                filterI[m] = new FirLpFilter();
                                filterII[m] = new IirHpFilter();
                                filterIII[m] = new SmoothFilter();
                                filterIV[m] = new Smooth73Filter();
                                filterAll[m] = new AllPassForBpFilter();
                            } else if (sps == 1000) {
                                filter0[m] = new MedFilter();
                                filterI[m] = new IirHpFilter();
                                filterII[m] = new IirNotchFilter();
                            }
                        }

                    } else if ((timeStopPrev != ecg.getStartTime())
                            || (sps != ecg.getSps())
                            || (ecgType != ecg.getType())) {
                        // A frame whose start differs from the previous stop counts as a gap, e.g.
                        // previous stop 20000 and new start 20500. A gap, or any rate or
                        // lead-count change, resets all state as if this were a first frame.
                        beats = beatDectAndClassify.beatClassify(0, true);
                        timeStartPrev = ecg.getStartTime();
                        timeStopPrev = ecg.getStopTime();
                        sps = ecg.getSps();
                        ecgType = ecg.getType();
                        theDeviceStartTime = timeStartPrev;
                        // R times from before the restart are dropped, so no interval spans it.
                        rr[0] = 0;
                        rLocation.clear();
                        // checkHR, abEcgCheck and fibD are recreated; pafDetect, vfDetect and
                        // brFre carry their state over.
                        checkHR = new HRCheck();
                        abEcgCheck = new ABEcgCheck();
                        fibD = new FibDetection();

                        ecgWavesBR = new EcgWaveBR[ecgType];

                        // Restarts the amplitude warm-up from slot 0, so the old window values are
                        // overwritten before VF detection resumes.
                        count = 0;

                        initFlag = true;
                        filter0 = new BaseFilter[ecgType];
                        filterI = new BaseFilter[ecgType];
                        filterII = new BaseFilter[ecgType];
                        filterIII = new BaseFilter[ecgType];
                        filterIV = new BaseFilter[ecgType];
                        filterAll = new BaseFilter[ecgType];
                        for(int m=0;m<ecgType;m++){
                            ecgWavesBR[m] = new EcgWaveBR(sps * 10);
                            if (sps == 500) {
                                filter0[m] = new MedFilter();
                                filterI[m] = new FirLpFilter();
                                filterII[m] = new IirHpFilter();
                                filterIII[m] = new SmoothFilter();
                                filterIV[m] = new Smooth73Filter();
                                filterAll[m] = new AllPassForBpFilter();
                            } else if (sps == 1000) {
                                filter0[m] = new MedFilter();
                                filterI[m] = new IirHpFilter();
                                filterII[m] = new IirNotchFilter();
                            }
                        }

                    } else {
                        // Contiguous frame: only the time window moves forward, and filters and
                        // detectors keep their state across the boundary.
                        timeStopPrev = ecg.getStopTime();
                        timeStartPrev = ecg.getStartTime();
                    }

                    // deplex yields one Ecg per lead. ecgFiltereds is filled in the same order and
                    // multiplexed back after filtering.
                    Ecg[] ecgs = Ecg.deplex(ecg);
                    Ecg[] ecgFiltereds = new Ecg[ecgType];
                    if (sps == 500) {
                        for(int m=0;m<ecgType;m++){
                            float[] dataFiltered = new float[ecgs[m].getData().length];
                            float[] dataFilteredBR = new float[ecgs[m].getData().length];
                            // The 500 sps chain is MedFilter, FirLpFilter, SmoothFilter, then
                            // Smooth73Filter. filterIII writes into dataFilteredBR, so
                            // dataFiltered ends up holding filterIV's float output, which the max
                            // and min below read.
                            Ecg ecgFiltered0 = filter0[m].filter(ecgs[m], dataFiltered);
                            Ecg ecgFiltered1 = filterI[m].filter(ecgFiltered0, dataFiltered);
                            Ecg ecgFiltered2 = filterIII[m].filter(ecgFiltered1, dataFilteredBR);
                            ecgFiltereds[m] = filterIV[m].filter(ecgFiltered2, dataFiltered);

                            // Only lead 0 is analysed; the other leads are just filtered.
                            if(m==0){
                                if (initFlag) {
                                    DataTestMax[count] = getMaxMin(dataFiltered)[0];
                                    DataTestMin[count] = getMaxMin(dataFiltered)[1];
                                    count = count + 1;
                                    // Calibration finishes after 39 frames (count 0..38). Slot 39
                                    // is filled after each shift below.
                                    if (count == 39) {
                                        initFlag = false;
                                    }
                                    // During warm-up, the continue skips VF and beat analysis of
                                    // lead 0; the frame still reaches the output queue.
                                    continue;
                                }
                                // The swing is the largest frame max minus the smallest frame min
                                // in the window. For example, maxima up to 1500 and minima down to
                                // -600 give 2100, so VF detection runs. A swing under 2000 flushes
                                // the VF detector instead.
                                if ((getMaxMin(DataTestMax)[0] - getMaxMin(DataTestMin)[1]) < 2000) {
                                    vfDetect.flush();
                                } else {
                                    ecgMarkT = vfDetect.vfDetect(timeStartPrev, timeStopPrev, ecgType, sps, ecgFiltereds[m].getData(),theDeviceStartTime);
                                    if (ecgMarkT != null) markOut.add(ecgMarkT);
                                }

                                // Shifts the window left by one and writes this frame's max
                                // and min into slot 39.
                                System.arraycopy(DataTestMax, 1, DataTestMax, 0, 39);
                                System.arraycopy(DataTestMin, 1, DataTestMin, 0, 39);
                                DataTestMax[39] = getMaxMin(dataFiltered)[0];
                                DataTestMin[39] = getMaxMin(dataFiltered)[1];


                                // Feeds lead 0's filtered samples one at a time to the beat
                                // classifier; a nonzero delay signals that a beat was located.
                                for (int k = 0; k < ecgFiltereds[0].getData().length; k++) {
                                    int data = ecgFiltereds[0].getData()[k];
                                    beats = beatDectAndClassify.beatClassify(data, false);
                                    int delay = beats.delay;
                                    if (delay != 0) {
                                        // Sample k lies 2 ms per sample after the frame start,
                                        // then adjustR and the classifier's delay are subtracted.
                                        // For example, start 10000, k 100, adjustR 0 and delay 40
                                        // give 10160.
                                        long rTime = ecgs[0].getStartTime() - beats.adjustR + 2 * (k) - delay;
                                        rLocation.add(rTime);
                                        long beatType = 0;
                                        // Maps classifier codes to the types pafDetect and fibD
                                        // use: 1 becomes 0; 5 becomes 1 with an abnormal mark of
                                        // value 2; 14 becomes 3 with a noise mark of value 0; 100
                                        // becomes 4 with a noise mark of value 1. Any other code
                                        // stays 0 with no mark.
                                        switch (beats.beatType) {
                                            case 1:
                                                beatType = 0;
                                                break;
                                            case 100:
                                                beatType = 4;
                                                markOut.add(new EcgMark(rLocation.get(0), rTime, EcgMark.TYPE_GROUP_PHYSIO, EcgMark.PHYSIO_NOISE, 1));
                                                break;
                                            case 5:
                                                beatType = 1;
                                                markOut.add(new EcgMark(rLocation.get(0), rTime, EcgMark.TYPE_GROUP_PHYSIO, EcgMark.PHYSIO_ABNORMAL, 2));
                                                break;
                                            case 14:
                                                beatType = 3;
                                                markOut.add(new EcgMark(rLocation.get(0), rTime, EcgMark.TYPE_GROUP_PHYSIO, EcgMark.PHYSIO_NOISE, 0));
                                                break;
                                        }
                                        // Only beats with nonzero adjustR update the RR pair. When
                                        // rr[0] is 0, the first such beat only primes it.
                                        if (beats.adjustR != 0) {
                                            rr[1] = rTime;
                                            if (rr[0] != 0) {
                                                beatType = pafDetect.pafDect((int) (rr[1] - rr[0]), (int) beatType, beats.isDomType);
                                                if (beatType == 2) {
                                                    // A nonzero rr[0] implies an earlier beat, so
                                                    // rLocation holds two entries here and get(1) is
                                                    // this beat.
                                                    markOut.add(new EcgMark(rLocation.get(0), rLocation.get(1), EcgMark.TYPE_GROUP_PHYSIO, EcgMark.PHYSIO_ABNORMAL, 3));
                                                }
                                                // The RR interval goes to fibD in seconds, e.g. 800
                                                // ms becomes 0.8.
                                                ecgMarkT = fibD.fibDect((rr[1] - rr[0]) * 1.0f / 1000, (int) beatType, rTime, theDeviceStartTime);
                                                if (ecgMarkT != null) markOut.add(ecgMarkT);
                                            }
                                            rr[0] = rr[1];
                                        }
                                        /*
                                        * 频率异常判断
                                        * */
                                        EcgMark hrMark = checkHR.hrCheck(rTime);
                                        EcgMark abMark = abEcgCheck.abCheck(rTime) ;

                                        // A heart-rate mark above 105 also adds abnormal mark 10,
                                        // and one below 55 adds mark 11; the rate mark itself is
                                        // always forwarded.
                                        if (hrMark != null) {
                                            if (hrMark.getValue() > 105) {
                                                //心动过速
                                                markOut.add(new EcgMark(hrMark.getStartTime(), hrMark.getStopTime(), EcgMark.TYPE_GROUP_PHYSIO, EcgMark.PHYSIO_ABNORMAL, 10));
                                            }
                                            if (hrMark.getValue() < 55) {
                                                //心动过缓
                                                markOut.add(new EcgMark(hrMark.getStartTime(), hrMark.getStopTime(), EcgMark.TYPE_GROUP_PHYSIO, EcgMark.PHYSIO_ABNORMAL, 11));
                                            }
                                            markOut.add(hrMark);
                                            // The PHYSIO_BR value is the rate divided by 4.5 and
                                            // rounded, e.g. 72 gives 16. brFre cycles 3, 1, 2, 3,
                                            // so a mark is emitted on every third rate mark.
                                            if (brFre == 3) {
                                                markOut.add(new EcgMark(hrMark.getStartTime(),
                                                        hrMark.getStopTime(), EcgMark.TYPE_GROUP_PHYSIO, EcgMark.PHYSIO_BR,
                                                        Math.round(hrMark.getValue() / 4.5f)));
                                                brFre = 0;
                                            }
                                            brFre += 1;
                                        }
                                        if (abMark != null) {
                                            //异搏
                                            markOut.add(abMark);
                                        }
                                        // Trims the window back to this beat, so the next beat
                                        // finds it at get(0).
                                        if (rLocation.size() > 1) {
                                            rLocation.remove(0);
                                        }
                                    }
                                }

                            }

                        }
                    } else if (sps == 1000) {

                        // The 1000 sps chain is MedFilter, IirHpFilter, then IirNotchFilter; no
                        // amplitude window or beat analysis runs at this rate.
                        for(int m=0;m<ecgType;m++){
                            float[] dataFiltered = new float[ecgs[m].getData().length];
                            Ecg ecgFiltered0 = filter0[m].filter(ecgs[m], dataFiltered);
                            Ecg ecgFiltered1 = filterI[m].filter(ecgFiltered0, dataFiltered);
                            ecgFiltereds[m] = filterII[m].filter(ecgFiltered1, dataFiltered);
                        }

                    }

                    // The recombined frame is put even when lead 0 skipped analysis during
                    // warm-up. An interrupt while waiting for room drops it.
                    Ecg ecgF = Ecg.multiplex(ecgFiltereds);
                    this.output.put(ecgF);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Returns {max, min}. Throws on an empty array because data[0] is read first.
         */
        private float[] getMaxMin(float[] data) {
            float[] maxMin = {data[0], data[0]};
            for (int j = 0; j < data.length; j++) {
                maxMin[0] = (data[j] > maxMin[0]) ? data[j] : maxMin[0];
                maxMin[1] = (maxMin[1] > data[j]) ? data[j] : maxMin[1];
            }
            return maxMin;
        }
    }
}
