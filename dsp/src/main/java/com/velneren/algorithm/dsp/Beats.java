package com.velneren.algorithm.dsp;

/**
 * All fields stay 0 when no beat is reported; a delay of 0 signals that.
 */
public class Beats {
	/** R peak time delay*/
	int delay;
	int onset;
	int offset;
	int adjustR;
	int amp;
	/** beat classification result */
	int beatType;
	int fidadj;
    /** the detected beat is the dominant beat */
	int isDomType;
}
