/*
 * Holds one group of bins: its median count, a sysCorrParams array filled in by index, and the bin
 * start and end arrays from which its span and depth are derived.
 */
package bd.nexus.msbam;

import java.io.Serializable;

public class MsBamBinGroup implements Serializable {
	private final double medianCount;
	private final double[] sysCorrParams;
	private final int nBins;
	private final int[] binStarts;
	private final int[] binEnds;

	/**
	 * Starts with nSysCorrParams zeroed parameters, to be filled later through setSysCorrParam.
	 */
	MsBamBinGroup(double medianCount, int nSysCorrParams, int nBins, int[] binStarts, int[] binEnds) {
		this(medianCount, new double[nSysCorrParams], nBins, binStarts, binEnds);
	}

	MsBamBinGroup(double medianCount, double[] sysCorrParams, int nBins, int[] binStarts, int[] binEnds) {
		this.medianCount = medianCount;
		this.sysCorrParams = sysCorrParams;
		this.nBins = nBins;
		this.binStarts = binStarts;
		this.binEnds = binEnds;
	}

	double getMedianCount() {
		return medianCount;
	}

	/**
	 * Divides the median count by the summed inclusive widths of the first nBins bins; bins 1–100
	 * and 101–200 give width 200, so a median count of 400 yields 2.0.
	 */
	double getMedianDepth() {
		int width = 0;
		for (int b = 0; b < nBins; b++) {
			width += binEnds[b] - binStarts[b] + 1;
		}
		return medianCount / width;
	}

	void setSysCorrParam(int index, double value) {
		sysCorrParams[index] = value;
	}

	double[] getSysCorrParams() {
		return sysCorrParams;
	}

	public int getStart() {
		return binStarts[0];
	}

	public int getEnd() {
		return binEnds[binEnds.length - 1];
	}

	int getNBins() {
		return nBins;
	}

	int[] getBinStarts() {
		return binStarts;
	}

	int[] getBinEnds() {
		return binEnds;
	}
}
