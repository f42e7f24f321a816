/*
 * Pairs a start value with a zero-initialized array of nCounts doubles.
 */
package bd.nexus.msbam;

class MsBamRawBinColumn {

	final int start;
	final double[] counts;

	MsBamRawBinColumn(int start, int nCounts) {
		this.start = start;
		this.counts = new double[nCounts];
	}

}
