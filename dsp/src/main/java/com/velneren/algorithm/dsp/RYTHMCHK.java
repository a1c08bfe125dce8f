/*
 * Classifies each incoming RR interval as normal, premature (PVC) or unknown by comparing it with
 * recent intervals and the labels already given to them. RhythmChk shifts every interval into an
 * eight-slot history, with slot 0 the newest, and keeps a parallel label for each slot. It picks a
 * rule set from the label of the previous interval, and many rules relabel earlier slots as well
 * as the new one. RRMatch and RRShort are the relative-tolerance tests every rule shares, and
 * RRShort2 tests prematurity against a steady run of NN intervals. IsBigeminy reports a flag that
 * only the latest call sets, and ResetRhythmChk returns the object to the learning state.
 */
package com.velneren.algorithm.dsp;

/*
名称:性心律失常分类
算法特点:
	判断二联律及其类型
	根据RR间期检测室早
*/
//==============================================================================

public class RYTHMCHK {
	
//常量定义-------------------------------------------------------------------------
	
	private static final int RBB_LENGTH = 8;
	
	/**
	 * LEARNING and READY are values of ClassifyState, while NORMAL, PVC and UNKNOWN are the codes
	 * RhythmChk returns.
	 */
	private static final int LEARNING = 0;
	private static final int READY = 1;
	private static final int NORMAL 	= 1;
	private static final int PVC 		= 5;
	private static final int UNKNOWN 	= 13;

	/**
	 * QQ is zero, so slots that were cleared by a reset or never labelled read as QQ.
	 */
	private static final int QQ = 0;
	private static final int NN = 1;
	private static final int NV = 2;
	private static final int VN = 3;
	private static final int VV = 4;

//变量定义-------------------------------------------------------------------------
	
	int BigeminyFlag ;	//二联律标志
	/**
	 * Each instance keeps its own history, and ResetRhythmChk clears it.
	 */
	int BeatCount = 0;  
	int ClassifyState = LEARNING;
	/**
	 * Both arrays are shifted together, so slot i of each describes the same interval.
	 */
	int[] RRBuffer = new int[RBB_LENGTH];
	int[] RRTypes = new int[RBB_LENGTH];
	
//函数定义-------------------------------------------------------------------------

	/**
	*
	*@param RRInterval R波间期
	*@return Arrhythmia 心律失常信息码规定见定义
	*/
	public int RhythmChk(int RRInterval) {
		
		int ii;
		int ArrhythmiaType;
		
		BigeminyFlag = 0;
		
		// BeatCount stops at four, and the fourth call switches to READY; the first three calls
		// return UNKNOWN and the fourth is already classified.
		if (BeatCount < RBB_LENGTH / 2) 
		{
			if (++BeatCount == RBB_LENGTH / 2)
			{
				ClassifyState = READY;
			}
		}
		
		// The shift runs from the end so that each slot is copied before it is overwritten, and
		// the oldest interval falls out of slot 7.
		for (ii = RBB_LENGTH - 1; ii > 0; ii--) {
			RRBuffer[ii] = RRBuffer[ii - 1];
			RRTypes[ii] = RRTypes[ii - 1];
		}
		
		// 存入新的RR间期
		RRBuffer[0] = RRInterval;
		
		if (ClassifyState == LEARNING) 
		{
			RRTypes[0] = QQ;
			return UNKNOWN;
		}
		else if (RRTypes[1] == QQ) 
		{
			// With no label on the previous interval, the rhythm is re-learned from the raw
			// history: first a steady run, then bigeminy, then a premature pattern.
			boolean bExitFlag ;
			
			//判断窦律
			for (ii = 0,bExitFlag = true; ii < RBB_LENGTH / 2 - 1; ii++)
			{
				if (!RRMatch(RRBuffer[ii], RRBuffer[ii + 1])) 
				{
					bExitFlag = false;
				}
			}
			
			if (bExitFlag) 
			{
				RRTypes[0] = NN;
				return NORMAL;
			}
			
			//判断插房或插室二联律
			for (ii = 0,bExitFlag = true; ii < RBB_LENGTH - 2; ii++)
			{
				// Bigeminy needs every interval to match the one two places back, and the second
				// loop forbids any two neighbours from matching. For example, 600, 1000, 600, 1000
				// passes, because RRMatch(600,1000) fails: 400 is not below 200.
				if (!RRMatch(RRBuffer[ii], RRBuffer[ii + 2])) 
				{
					bExitFlag = false;
				}
			}
			for (ii = 0; ii < RBB_LENGTH - 2; ii++) 
			{
				if(RRMatch(RRBuffer[ii],RRBuffer[ii+1])){
					bExitFlag = false;
				}
			}
			
			//满足插房或插室二联律
			if (bExitFlag)  
			{
				BigeminyFlag = 1;
				// If the newest interval is the short one, it is labelled NV and the call returns
				// PVC; otherwise the pair is labelled the other way round and the call returns
				// NORMAL.
				if (RRBuffer[0] < RRBuffer[1]) 
				{
					RRTypes[0] = NV;
					RRTypes[1] = VN;
					ArrhythmiaType =PVC;
				}
				else
				{
					RRTypes[0] = VN;
					RRTypes[1] = NV;
					ArrhythmiaType = NORMAL;
				}
				return ArrhythmiaType;
			}
			
			//满足房早呈成对、三联律
			if ((RRShort(RRBuffer[0], RRBuffer[1]))
					&& (RRMatch(RRBuffer[1], RRBuffer[2]))
					&& (RRMatch(2 * RRBuffer[2], RRBuffer[3] + RRBuffer[4]))
					&& (RRMatch(RRBuffer[4], RRBuffer[0]))
					&& (RRMatch(RRBuffer[5], RRBuffer[2])))
			{
				// Matched when the newest interval is short against slot 1, slots 1 and 2 match,
				// slots 3 and 4 together equal twice slot 2, slot 4 matches the newest, and slot 5
				// matches slot 2.
				RRTypes[0] = NV;
				RRTypes[1] = NN;
				ArrhythmiaType = PVC;
			}
			else
			{
				// With no pattern found, the label stays QQ and the next call enters this learning
				// branch again.
				RRTypes[0] = QQ;
				ArrhythmiaType = UNKNOWN;
			}
			
			return ArrhythmiaType;
		}
		else if (RRTypes[1] == NN) 
		{
			// Here RRShort2 sees the whole history, so the newest interval is tested as premature
			// against four earlier NN intervals. It is reported as PVC only when slot 1 is below
			// 300.
			if (RRShort2(RRBuffer, RRTypes)) 
			{
				if (RRBuffer[1] < 300) 
				{
					RRTypes[0] = NV;
					ArrhythmiaType = PVC;
				}
				else
				{
					RRTypes[0] = QQ;
					ArrhythmiaType = UNKNOWN;
				}
			}
			else if (RRMatch(RRBuffer[0], RRBuffer[1])) 
			{
				RRTypes[0] = NN;
				ArrhythmiaType = NORMAL;
			}
			else if (RRShort(RRBuffer[0], RRBuffer[1])) 
			{
				// A short interval still counts as normal if it matches slot 2 and slot 2 was
				// labelled NN.
				if (RRMatch(RRBuffer[0], RRBuffer[2])
						&& (RRTypes[2] == NN)) 
				{
					RRTypes[0] = NN;
					ArrhythmiaType = NORMAL;
				}
				else if (RRBuffer[1] < 300) 
				{
					RRTypes[0] = NV;
					ArrhythmiaType = PVC;
				}
				else 
				{
					RRTypes[0] = QQ;
					ArrhythmiaType = UNKNOWN;
				}
			}
			else 
			{
				// An interval that neither matches nor is short returns NORMAL but is left as QQ,
				// so the next call goes through the learning branch.
				RRTypes[0] = QQ;
				ArrhythmiaType = NORMAL;
			}
			return ArrhythmiaType;
		}
		else if (RRTypes[1] == NV) 
		{
			// This copy is shifted by one slot, so RRShort2 judges whether the previous (NV)
			// interval was premature against the NN intervals before it.
			int BRBBBuffer[] = new int[7];
			int BRBBTypes[] = new int[7];
			for (ii = 0; ii < RBB_LENGTH - 1; ii++){
				BRBBBuffer[ii] = RRBuffer[ii + 1];
				BRBBTypes[ii] = RRTypes[ii + 1];
			}
			
			if (RRShort2(BRBBBuffer, BRBBTypes)) {
				// If it was, a following interval equal to it relabels both as NN, while a longer
				// one is labelled VN.
				if (RRMatch(RRBuffer[0], RRBuffer[1])) {
					RRTypes[0] = NN;
					RRTypes[1] = NN;
					ArrhythmiaType = NORMAL;
				}
				else if (RRBuffer[0] > RRBuffer[1]) {
					RRTypes[0] = VN;
					ArrhythmiaType = NORMAL;
				}
				else {
					RRTypes[0] = QQ;
					ArrhythmiaType = UNKNOWN;
				}
			}
			else if (RRMatch(RRBuffer[0], RRBuffer[1])) {
				RRTypes[0] = VV;
				ArrhythmiaType = PVC;
			}
			else if (RRBuffer[0] > RRBuffer[1]) {
				RRTypes[0] = VN;
				ArrhythmiaType = NORMAL;
			}
			else {
				RRTypes[0] = QQ;
				ArrhythmiaType = UNKNOWN;
			}
			return ArrhythmiaType;
		}
		else if (RRTypes[1] == VN) 
		{
			int NNMean = 0;
			int NNEst = 0;
			int NVEst = 0;
			// This loop has an empty body and only finds the nearest NN label from slot 2 onward;
			// it leaves ii at RBB_LENGTH when there is none.
			for (ii = 2; (ii < RBB_LENGTH) && (RRTypes[ii] != NN); ii++)
			{
				;
			}
			if (ii != RBB_LENGTH) 
			{
				NNEst = RRBuffer[ii];
				if (RRMatch(RRBuffer[0], NNEst)) 
				{
					RRTypes[0] = NN;
					ArrhythmiaType = NORMAL;
					return ArrhythmiaType;
				}
			}
			for (ii = 2; (ii < RBB_LENGTH) && (RRTypes[ii] != NV); ii++)
			{
				;
			}
			if (ii != RBB_LENGTH) 
			{
				NVEst = RRBuffer[ii];
			}
			// With no NN reference, the estimate is half the sum of the last NV and VN intervals;
			// for example, NV 600 and VN 1000 give 800. NNMean stays zero here.
			if ((NNEst == 0) && (NVEst != 0))
			{
				NNEst = (NNMean + RRBuffer[1] + NVEst) >> 1;
			}
			
			// The newest interval takes whichever estimate is nearer, provided it also matches
			// that estimate. A tie, a missing NV reference or a failed match gives UNKNOWN.
			if((NVEst != 0)
					&&(Math.abs(NNEst-RRBuffer[0])<Math.abs(NVEst-RRBuffer[0]))
					&&(RRMatch(NNEst,RRBuffer[0]))){
				RRTypes[0] = NN;
				ArrhythmiaType = NORMAL;
			}
			else if((NVEst != 0)
					&&(Math.abs(NNEst-RRBuffer[0])>Math.abs(NVEst-RRBuffer[0]))
					&&(RRMatch(NVEst,RRBuffer[0]))){
				RRTypes[0] = NV;
				ArrhythmiaType = PVC;
			}
			else{
				RRTypes[0] = QQ;
				ArrhythmiaType = UNKNOWN;
			}
			return ArrhythmiaType;
		}
		else {
			// Reached when slot 1 is VV: a matching interval extends the run, a short one is
			// unknown, and anything else is labelled VN.
			if(RRMatch(RRBuffer[0], RRBuffer[1])){
				RRTypes[0] = VV;
				ArrhythmiaType = PVC;
			}
			else if(RRShort(RRBuffer[0], RRBuffer[1])){
				RRTypes[0] = QQ;
				ArrhythmiaType = UNKNOWN;
			}
			else{
				RRTypes[0] = VN;
				ArrhythmiaType = NORMAL;
			}
			return ArrhythmiaType;
		}	
	}

	/***********************/
	/*                     */
	/* PVC RRBuffer filter */
	/*                     */
	/***********************/

	private static boolean RRShort2(int[] rrBuffer, int[] types) {
		// The first four NN intervals in slots 1 to 6 give the mean, where a shift by 2 divides by
		// four; with fewer than four, the method returns false.
		int ii;
		int count = 0;
		int RRMean = 0;

		for (ii = 1; (ii < RBB_LENGTH - 1) && (count < 4); ii++) 
		{
			if (types[ii] == NN) 
			{
				count++;
				RRMean += rrBuffer[ii];
			}
		}
		if (count == 4) 
		{
			RRMean = RRMean >> 2;
		}
		else 
		{
			return false;
		}

		// Each NN interval in slots 1 to 6 must lie within a sixteenth of the mean, and setting ii
		// to 10 ends the loop so that ii < 9 fails. For example, a mean of 800 allows ±50, and
		// slot 0 must then be below 700.
		for (ii = 1, count = 0; (ii < 7) && (count < 4); ii++) 
		{
			if ((types[ii] == NN) 
					&& (Math.abs(RRMean - rrBuffer[ii]) > (RRMean >> 4))) 
			{
				ii = 10;
			}
		}

		if ((ii < 9) && (rrBuffer[0] < (RRMean - (RRMean >> 3)))) 
		{
			return true;
		}
		else 
		{
			return false;
		}
	}

	/*******************************/
	/*                             */
	/* 	RRBuffer review functions 	*/
	/*                             */
	/*******************************/

	private static boolean RRShort(int rr0,int rr1)
	{
		// True when rr0 is more than a quarter shorter than rr1; for example, rr1 = 800 needs rr0
		// below 600.
		if(rr0<rr1-(rr1>>2))
		{
			return true;
		}
		else 
		{
			return false;
		}
	}

	private static boolean RRMatch(int rr0,int rr1)
	{
		// Two intervals match when their difference is below an eighth of their sum: 800 and 960
		// match (160 < 220). Two zeros never match.
		if(Math.abs(rr0-rr1)<((rr0+rr1)>>3))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	*PVC二联律重置函数
	*/
	public void ResetRhythmChk() {
		// Zeroing RRTypes relabels every slot as QQ, so classification restarts with three UNKNOWN
		// results.
		BeatCount = 0;
		ClassifyState = LEARNING;
		BigeminyFlag = 0;
		
		for (int i = 0; i < RBB_LENGTH; i++)  {
			RRBuffer[i] = 0;
			RRTypes[i] = 0;
		}
	}
	
	/**
	*判断当前是否为二联律
	*@return  二联律标志0：不是二联律 1：二联律
	*/
	public int IsBigeminy() {
		// The flag reflects only the latest RhythmChk call, which clears it first and sets it only
		// on the bigeminy path.
		return BigeminyFlag;
	}
}
