/*
 * Checks BasicAlgorithm's statistics, array conversion and matrix helpers against small
 * hand-computed inputs.
 */
package com.velneren.algorithm.dsp;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

import static org.junit.Assert.*;

public class BasicAlgorithmTest {
    private final BasicAlgorithm algorithm = new BasicAlgorithm();

    @Test
    public void statisticsDifferencesAndConversions() {
        ArrayList<Float> list = new ArrayList<>(Arrays.asList(1f, 3f));
        assertEquals(2f, algorithm.getArrayListMean(list), 1e-6);
        // {1, 3} gives a std and a variance of 1, so both divide by the count, not by the count
        // minus one.
        assertEquals(1f, algorithm.getArrayListStd(list), 1e-6);
        // A null list yields -1 instead of throwing.
        assertEquals(-1f, algorithm.getArrayListMean(null), 0);
        assertEquals(2f, algorithm.getArrayMean(new float[]{1, 2, 3}), 1e-6);
        assertEquals(1f, algorithm.getVariance(new float[]{1, 3}), 1e-6);
        // diffArray returns the n-1 successive differences.
        assertArrayEquals(new int[]{3, 5}, algorithm.diffArray(new int[]{1, 4, 9}));
        assertArrayEquals(new float[]{-1f, 2f}, algorithm.diffArray(new float[]{1, 0, 2}), 1e-6f);
        assertEquals(5f, algorithm.getmax(new float[]{1, 5, -2}), 0);
        assertEquals(-2f, algorithm.getmin(new float[]{1, 5, -2}), 0);
        assertEquals(5f, algorithm.getmax(new LinkedList<>(Arrays.asList(1f, 5f, -2f))), 0);
        assertEquals(-2f, algorithm.getmin(new LinkedList<>(Arrays.asList(1f, 5f, -2f))), 0);
        assertEquals(6f, algorithm.sumArray(new float[]{1, 2, 3}), 0);
        assertArrayEquals(new float[]{4, 9}, algorithm.getArrayDotSquare(new float[]{2, -3}), 0);
        assertArrayEquals(new float[]{2, 3}, algorithm.getArrayDotSqrt(new float[]{4, 9}), 1e-6f);
        assertArrayEquals(new float[]{1, 3}, algorithm.arrayListFloatToArray(list), 0);
        assertArrayEquals(new float[]{7, -2}, algorithm.arrayTrans(new int[]{7, -2}), 0);
        // ±4.74 must land on the ends of the 16-bit range, within one count.
        int[] counts = algorithm.arrayFloatToInt(new float[]{-4.74f, 0, 4.74f});
        assertEquals(-32768, counts[0], 1);
        assertEquals(0, counts[1]);
        assertEquals(32767, counts[2], 1);
    }

    /**
     * The timeout fails the test if inversion does not return within 5 s.
     */
    @Test(timeout = 5000)
    public void matrixInverseTransposeAndProduct() {
        float[][] m = {{4, 7}, {2, 6}};
        float[][] inverse = algorithm.getInverseMatrix(m);
        float[][] identity = algorithm.getProduct(m, inverse);
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                assertEquals(i == j ? 1f : 0f, identity[i][j], 1e-5);
            }
        }
        // {1, 2}, {2, 4} is singular, so inversion returns null.
        assertNull(algorithm.getInverseMatrix(new float[][]{{1, 2}, {2, 4}}));
        // rows 0 and 1 both have a zero pivot in column 0
        float[][] p = {{0, 1, 0}, {0, 0, 1}, {1, 0, 0}};
        // A permutation matrix's inverse is its transpose, so this passes only if inversion works
        // past the zero pivots by swapping rows.
        assertArrayEquals(algorithm.getTranspose(p), algorithm.getInverseMatrix(p));
        float[][] t = algorithm.getTranspose(new float[][]{{1, 2, 3}});
        assertEquals(3, t.length);
        assertEquals(3f, t[2][0], 0);
        // A 1x2 by 1x2 product has mismatched inner sizes and gives null.
        assertNull(algorithm.getProduct(new float[][]{{1, 2}}, new float[][]{{1, 2}}));
        // rowVectorTrans turns a row vector into a column.
        assertArrayEquals(new float[][]{{2}, {5}}, algorithm.rowVectorTrans(new float[]{2, 5}));
    }
}
