/*
 * Provides numeric helpers for float and int data: means, standard deviation and variance,
 * differences, extremes, element-wise squares and roots, type conversions, and small matrix
 * operations. None of the methods modify their inputs; each returns a primitive or a newly built
 * array. Matrix inversion is the one multi-step path. It rejects empty, non-square or
 * zero-determinant input through checkMatrix and getDet, builds an augmented [A | I] matrix with
 * appendUnitMatrix, and then runs Gauss-Jordan elimination on that copy.
 */
package com.velneren.algorithm.dsp;

import java.util.ArrayList;
import java.util.LinkedList;

public class BasicAlgorithm {
	/** pi */
	public static final float pi = 3.14159F;
	/** e */
	public static final float E = 2.7182818F;
	
	/**
	 * 求ArrayList中变量的均值
	 * @param idata::输入的ArrayList
	 *        
	 * @return float::求得的均值
	 * @throws Exception::没有更多数据时抛出异常，并返回-1
	 */
	public float getArrayListMean(ArrayList<Float> idata) {

		float result = 0F;

		// Only a null list or a null element, which throws when unboxed, reaches the catch and
		// gives -1. An empty list gives 0/0, which is NaN in float arithmetic and does not throw.
		try {
			if (idata == null)
				throw new Exception("Exception: Null List");

			for (float x : idata) {
				result += x;
			}
			result /= idata.size();

		} catch (Exception e) {
			System.err.println("no more data");
			result = -1F;
		}
		return result;
	}

	/**
	 * 求ArrayList中变量的标准差
	 * @param idata::输入的ArrayList
	 *        
	 * @return float::求得的标准差
	 * @throws Exception::没有更多数据时抛出异常，并返回-1
	 */
	public float getArrayListStd(ArrayList<Float> idata) {

		float result = 0F;

		try {
			if (idata == null)
				throw new Exception("Exception: Null List");

			float meanV = 0F;
			for (float x : idata) {
				meanV += x;
			}
			meanV /= idata.size();

			for (float x : idata) {
				result += (x - meanV) * (x - meanV);
			}

			// Divides by n, so this is the population form. For {1, 3} the mean is 2, the squared
			// deviations sum to 2, 2/2 is 1, and the square root is 1.
			result /= idata.size();

			result = (float) Math.sqrt(result);

		} catch (Exception e) {
			System.err.println("no more data");
			result = -1F;
		}
		return result;
	}

	
	/**
	 * 求float浮点数组的均值   
	 * @param idata::输入的float数组
	 *        
	 * @return float::求得的均值
	 * @throws Exception::没有更多数据时抛出异常，并返回-1
	 */
	public float getArrayMean(float[] idata) {
		float result = 0F;
		try {
			if (idata == null)
				throw new Exception("Exception: Null array");
			for (float x : idata) {
				result += x;
			}
			// An empty array divides 0 by 0 and returns NaN; only null reaches the catch.
			result /= idata.length;
			return result;
		} catch (Exception e) {
			System.err.println("no more data");
			return -1F;
		}
	}
	
	

	/**
	 * 求int整形数组的差分序列数组    diff[i]=idata[i+1]-idata[i]
	 * @param idata::输入数组
	 * 
	 * @return int[]::求得的差分序列数组
	 */
	public int[] diffArray(int[] inputdata) {
		int li = inputdata.length;
		// An empty input makes li - 1 equal to -1, so the allocation throws
		// NegativeArraySizeException. One element gives an empty result. {1, 4, 6} gives {3, 2}.
		int[] diff_data = new int[li - 1];
		for (int ii = 0; ii < li - 1; ii++) {
			diff_data[ii] = inputdata[ii + 1] - inputdata[ii];
		}
		return diff_data;
	}

	/**
	 * 求float浮点数组的差分序列数组    diff[i]=idata[i+1]-idata[i]
	 * @param idata::输入数组
	 * 
	 * @return float[]::求得的差分序列数组
	 */
	public float[] diffArray(float[] inputdata) {
		int li = inputdata.length;
		// Same rule as the int version: an empty input throws and one element gives an empty
		// array.
		float[] diff_data = new float[li - 1];
		for (int ii = 0; ii < li - 1; ii++) {
			diff_data[ii] = inputdata[ii + 1] - inputdata[ii];
		}
		return diff_data;
	}

	/**
	 * 求float浮点数组的最大值    
	 * @param idata::输入的数组
	 *        
	 * @return float::求得的最大值
	 */
	public float getmax(float[] idata) {
		// Seeding from index 0 means an empty array throws ArrayIndexOutOfBoundsException. The
		// first pass compares that element with itself and changes nothing.
		float odata = idata[0];

		for (int ii = 0; ii < idata.length; ii++) {
			odata = (odata > idata[ii]) ? odata : idata[ii];
		}

		return odata;
	}

	/**
	 * 求float浮点数组的最小值    
	 * @param idata::输入的数组
	 *        
	 * @return float::求得的最小值
	 */
	public float getmin(float[] idata) {
		// Same seeding as getmax, so an empty array throws here too.
		float odata = idata[0];

		for (int ii = 0; ii < idata.length; ii++) {
			odata = (odata > idata[ii]) ? idata[ii] : odata;
		}

		return odata;
	}
	
	
	/**
	 * 求LinkedList<Float>中变量的最大值 
	 * @param idata::需要取最大值的数组
	 *        
	 * @return float::得到的最大值
	 */
	public float getmax(LinkedList<Float> idata) {
		// get(ii) on a LinkedList walks from an end on each call, so the scan's cost grows with
		// the square of the list size. An empty list throws IndexOutOfBoundsException.
		float odata = idata.get(0);

		for (int ii = 0; ii < idata.size(); ii++) {
			odata = (odata > idata.get(ii)) ? odata : idata.get(ii);
		}

		return odata;
	}
	/**
	 * 求LinkedList<Float>中变量的最小值 
	 * @param idata::需要取最小值的数组
	 *        
	 * @return float::得到的最小值
	 */
	public float getmin(LinkedList<Float> idata) {
		// Same seeding and per-index get as the LinkedList getmax.
		float odata = idata.get(0);

		for (int ii = 0; ii < idata.size(); ii++) {
			odata = (odata > idata.get(ii)) ? idata.get(ii) : odata;
		}

		return odata;
	}

	/**
	 * 将float浮点型数组转换为int整型数组
	 * @param idata::输入的float数组
	 *        
	 * @return int[]::转换成功的int数组
	 */
	public int[] arrayFloatToInt(float[] idata) {
		int[] odata = new int[idata.length];

		for (int ii = 0; ii < idata.length; ii++) {
			// Maps -4.74..4.74 linearly onto -32768..32767, and the int cast truncates toward
			// zero. Tracing three inputs: -4.74 gives 0/9.48*65535-32768 = -32768; 4.74 gives
			// 65535-32768 = 32767; 0 gives 32767.5-32768 = -0.5, which truncates to 0.
			odata[ii] = (int) ((idata[ii] + 4.74) / 9.48 * 65535 - 32768);
		}
		return odata;
	}

	/**
	 * 将ArrayList<Float>数组转换为float浮点型数组
	 * @param idata::输入的ArrayList<Float>
	 *        
	 * @return float[]::转换成功的float数组
	 */
	public float[] arrayListFloatToArray(ArrayList<Float> idata) {
		float[] odata = new float[idata.size()];

		for (int ii = 0; ii < idata.size(); ii++) {
			// A null element throws NullPointerException on unboxing.
			odata[ii] = idata.get(ii);
		}
		return odata;
	}

	/**
	 * 将浮点型数组求和
	 * @param idata::输入的float数组
	 *        
	 * @return float::求得的和
	 */
	public float sumArray(float[] idata) {
		float result = 0F;
		// Accumulates in float, so long arrays of large values lose low-order digits.
		for (float x : idata) {
			result += x;
		}
		return result;
	}

	/**
	 * 求浮点型数组的平方构成的数组
	 * @param idata::输入的float数组
	 *        
	 * @return float[]::求得的平方构成的数组
	 */
	public float[] getArrayDotSquare(float[] idata) {
		int len = idata.length;
		float[] result = new float[len];
		for (int i = 0; i < len; i++) {
			result[i] = idata[i] * idata[i];
		}
		return result;
	}

	/**
	 * 求浮点型数组的(平方根构成的数组)
	 * @param idata::输入的float数组
	 *        
	 * @return float[]::求得的平方根构成的数组
	 */
	public float[] getArrayDotSqrt(float[] idata) {
		int len = idata.length;
		float[] result = new float[len];
		for (int i = 0; i < len; i++) {
			// A negative element gives NaN from Math.sqrt.
			result[i] = (float) Math.sqrt(idata[i]);
		}
		return result;
	}

	/**
	 * 求浮点型数组的方差
	 * @param idata::输入的float数组
	 *        
	 * @return float::求得的方差
	 * @throws 无
	 */
	public float getVariance(float[] idata) {
		if (idata == null)
			return -1.0F;

		// idata is known to be non-null here, so getArrayMean cannot return its -1 error value. An
		// empty array still yields NaN.
		float meanData = getArrayMean(idata);
		float variance = 0F;

		for (int i = 0; i < idata.length; i++) {
			variance += (idata[i] - meanData) * (idata[i] - meanData);
		}

		// Divides by n, as getArrayListStd does. For {1, 3} the mean is 2 and the result is 1.
		return variance / idata.length;
	}

	/**
	 * 求浮点型矩阵的逆矩阵
	 * @param matrix::输入的矩阵
	 *        
	 * @return float[][]::求得的逆矩阵
	 */
	public float[][] getInverseMatrix(float[][] matrix) {

		// 如果原矩阵不可逆，返回空
		if (checkMatrix(matrix)) {
			return null;
		}

		float[][] matrixApp = appendUnitMatrix(matrix);

		int tempRow = matrixApp.length;
		int tempCol = matrixApp[0].length;

		int line = 0;

		float bs = 0F;
		float swap = 0F;
		// 化成上三角矩阵
		for (int i = 0; i < tempRow; i++) {
			line = i;
			
			// A zero pivot swaps row i with rows further down, one at a time, until a non-zero
			// value lands on the diagonal.
			while (matrixApp[i][i] == 0) {//不为0是由于有可能会将主元换掉
				line++;
				
				// Each pass swaps in the next row down. When no row below has a non-zero pivot,
				// the result is null.
				if (line >= tempRow)
					return null;
				
				for (int j = 0; j < tempCol; j++) {
					swap = matrixApp[i][j];
					matrixApp[i][j] = matrixApp[line][j];
					matrixApp[line][j] = swap;
				}
			}

			if (matrixApp[i][i] != 1) {
				// bs is captured before the loop, so every entry of the row, including the pivot
				// itself, is divided by the same value and the pivot becomes 1.
				bs = matrixApp[i][i];
				for (int j = tempCol - 1; j >= 0; j--) {
					matrixApp[i][j] = matrixApp[i][j] / bs;
				}
			}

			for (int iNow = i + 1; iNow < tempRow; iNow++) {//i+1--从下一行开始
				// ttemp is read before the row changes. Subtracting ttemp times the pivot row
				// zeroes column i in every row below.
				float ttemp = matrixApp[iNow][i];
				for (int j = 0; j < tempCol; j++) {
					matrixApp[iNow][j] = matrixApp[iNow][j]
							- ttemp * matrixApp[i][j];
				}
			}
		}

		// 化成单位矩阵
		for (int i = tempRow - 1; i >= 0; i--) {
			// Back-elimination starting from the last row. Columns left of i in row i are already
			// zero after the forward pass, so j can stop at i.
			for (int iNow = i - 1; iNow >= 0; iNow--) {//i-1--从上一行开始
				float ttemp = matrixApp[iNow][i];
				for (int j = tempCol - 1; j >= i; j--) {
					matrixApp[iNow][j] = matrixApp[iNow][j]
							- matrixApp[i][j] * ttemp;
				}
			}
		}

		// 储存结果并进行类型转换
		float[][] invData = new float[tempRow][tempCol / 2];
		for (int i = 0; i < tempRow; i++) {
			for (int j = 0; j < tempRow; j++) {
				invData[i][j] = matrixApp[i][tempRow + j];
			}
		}

		return invData;
	}

	 
	/**
	 * 对输入矩阵进行扩展
	 * @param matrix::输入的矩阵
	 *        
	 * @return float[][]::扩展后的矩阵
	 * @throws 无
	 */
	private float[][] appendUnitMatrix(float[][] matrix) {
		// For a 2x2 input {a, b; c, d}, the result is {a, b, 1, 0; c, d, 0, 1}.
		float[][] a = new float[matrix.length][matrix[0].length * 2];
		
		for (int i = 0; i < matrix.length; i++) {
			for (int j = 0; j < matrix[0].length; j++) {
				a[i][j] = matrix[i][j];
				if (i == j) {
					a[i][j + matrix[0].length] = 1;
				}
				else {
					a[i][j + matrix[0].length] = 0;
				}
			}
		}
		return a;
	}

	// 返回true表示矩阵为空、非方阵或行列式为0（不可逆）
	private boolean checkMatrix(float[][] a) {
		// The determinant is compared with exactly zero, so a matrix whose determinant is tiny but
		// non-zero still passes.
		if (a.length == 0 || a[0].length == 0 || a.length != a[0].length) {
			return true;
		}
		if (getDet(a) == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Cofactor expansion along row 0 with alternating signs, recursing down to the direct 1x1 and
	 * 2x2 cases. The work grows factorially with the matrix size.
	 */
	private float getDet(float[][] data) {
		float result = 0F;
		if (data[0].length == 0) {
			return 0F;
		}
		if (data[0].length == 1) {
			return data[0][0];
		}
		if (data[0].length == 2) {
			result = data[0][0] * data[1][1] - data[0][1] * data[1][0];
			return result;
		}
		for (int i = 0; i < data[0].length; i++) {
			float[][] data_temp = getComplement(data, 0, i);
			if (i % 2 == 0) {
				result += data[0][i] * getDet(data_temp);
			} else {
				result -= data[0][i] * getDet(data_temp);
			}
		}
		return result;
	}

	/**
	 * Builds the minor with row i and column j removed. Rows at or after i read from k+1, and
	 * columns at or after j read from kk+1. Removing row 0 and column 1 of a 3x3 keeps columns 0
	 * and 2 of rows 1 and 2.
	 */
	private float[][] getComplement(float[][] data, int i, int j) {
		int rod = data.length;
		int cod = data[0].length;
		float[][] SubData = new float[rod - 1][cod - 1];
		for (int k = 0; k < rod - 1; k++) {
			if (k < i) {
				for (int kk = 0; kk < cod - 1; kk++) {
					if (kk < j) {
						SubData[k][kk] = data[k][kk];
					} else {
						SubData[k][kk] = data[k][kk + 1];
					}
				}
			} else {
				for (int kk = 0; kk < cod - 1; kk++) {
					if (kk < j) {
						SubData[k][kk] = data[k + 1][kk];
					} else {
						SubData[k][kk] = data[k + 1][kk + 1];
					}
				}
			}
		}
		return SubData;
	}

	/**
	 * 求浮点型矩阵的转置
	 * @param idata::输入的矩阵
	 *        
	 * @return float[][]::转置后的矩阵
	 * @throws 无
	 */
	public float[][] getTranspose(float[][] idata) {
		// An r x c input becomes c x r. The column count is taken from row 0, so every row must be
		// at least that long.
		float[][] odata = new float[idata[0].length][idata.length];

		for (int i = 0; i < idata[0].length; i++) {
			for (int j = 0; j < idata.length; j++) {
				odata[i][j] = idata[j][i];
			}
		}
		return odata;
	}

	/**
	 * 两个浮点型的矩阵相乘
	 * @param x和y::输入的矩阵
	 *        
	 * @return float[][]::相乘后生成的新矩阵
	 * @throws 无
	 */
	public float[][] getProduct(float[][] x, float[][] y) {
		// Returns null when either matrix is null or when x's column count differs from y's row
		// count. A 2x3 times a 3x4 gives a 2x4, where each entry sums three products.
		if (x != null && y != null) {

			int a = x[0].length;
			int b = y.length;
			if (a != b)
				return null;
			int c = x.length;
			int d = y[0].length;

			float[][] result = new float[c][d];
			for (int i = 0; i < c; i++) {
				for (int j = 0; j < d; j++) {
					float sum = 0F;
					for (int k = 0; k < a; k++) {
						sum += x[i][k] * y[k][j];
					}
					result[i][j] = sum;
				}
			}

			return result;
		}

		return null;
	}

	/**
	 * 求浮点型行向量的转置 shape:1*N--->N*1
	 * @param idata::输入的行向量
	 * 
	 * @return float[][]::转置后的列向量
	 * @throws 无
	 */
	public float[][] rowVectorTrans(float[] idata) {
		if (idata == null)
			return null;
		// A length-N array becomes N rows of one column each.
		float[][] odata = new float[idata.length][1];

		for (int i = 0; i < idata.length; i++) {
			odata[i][0] = idata[i];
		}

		return odata;
	}

	/**
	 * 将int型的向量转换为float型的
	 * @param idata::输入的向量
	 *        
	 * @return float[]
	 * @throws 无
	 */
	public float[] arrayTrans(int[] idata) {
		if (idata == null)
			return null;

		float[] odata = new float[idata.length];
		
		for (int i = 0; i < idata.length; i++) {
			// Values beyond 2^24 in magnitude cannot all be represented exactly in float and are
			// rounded.
			odata[i] = idata[i] * 1.0F;
		}

		return odata;
	}
}
