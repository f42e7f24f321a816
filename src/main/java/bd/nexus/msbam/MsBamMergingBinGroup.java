/*
 * Builds one group of merged bins from consecutive raw bin columns. beginGroup seeds the group
 * with a column, wouldAccept decides whether the next column may join, add merges it, and
 * makeBinGroup emits the result as an MsBamBinGroup. beginGroup must run before the other calls,
 * because they read the last bin in the buffer. Counts are summed per raw bin set, and a group
 * stops growing once the median of those sums reaches the target count. The buffer and arrays are
 * reused from group to group.
 */
package bd.nexus.msbam;

import java.util.ArrayList;
import java.util.Arrays;

/*
* This class serves to mutate a state machine that executes the bin merging algorithm.
 */
class MsBamMergingBinGroup {
    private final int nSysCorrParams;
    private final int miniBinWidth;
    private final int maxBinGap;
    private final double targetBinCount;
    private final int nRawBinSets;
    /**
     * Index of the median after sorting. With 4 sets, middleCount is 2, and the median averages
     * sorted[1] and sorted[2]. With 5 sets, it is sorted[2].
     */
    private final int middleCount;
    private final ArrayList<MergingBin> binBuffer;
    private final double[] groupCounts;
    /**
     * These scratch arrays let medians be taken without allocating and without reordering
     * groupCounts or a column's counts.
     */
    private final double[] sortedGroupCounts;
    private final double[] sortedColumnCounts;

    /*
    Inclusive start and end of a bin. The end grows by the mini-bin width each time an adjacent column is merged in.
     */
    private static class MergingBin {
        private final int start;
        private int end;

        MergingBin(final int start, final int end) {
            this.start = start;
            this.end = end;
        }
    }

    MsBamMergingBinGroup(final MsBamConfig config, final int nRawBinSets, final double normalizingDivisor) {
        this.nSysCorrParams = config.getSysCorrParams().size();
        this.miniBinWidth = config.getMinimumBinWidth();
        this.maxBinGap = config.getMaximumNeighborBinGap();
        // Converts nucleotides per bin into the same scaled units as the column counts. For
        // example, 10,000 divided by a divisor of 100 gives 100.
        this.targetBinCount = config.getTargetNucsPerBin() / normalizingDivisor;
        this.nRawBinSets = nRawBinSets;
        this.middleCount = nRawBinSets / 2;
        this.binBuffer = new ArrayList<>(1024);
        this.groupCounts = new double[nRawBinSets];
        this.sortedGroupCounts = new double[nRawBinSets];
        this.sortedColumnCounts = new double[nRawBinSets];
    }

    double getMedianGroupCount() {
        System.arraycopy(groupCounts, 0, sortedGroupCounts, 0, nRawBinSets);
        Arrays.sort(sortedGroupCounts);
        return (nRawBinSets % 2 == 0)
                ? (sortedGroupCounts[middleCount - 1] + sortedGroupCounts[middleCount]) / 2.0D
                : sortedGroupCounts[middleCount];
    }

    /**
     * Clears bins left from the previous group. The counts are copied rather than referenced, so
     * later calls to add do not change the column's own array. With start 1000 and width 100, the
     * first bin spans 1000..1099.
     */
    void beginGroup(final MsBamRawBinColumn rawBinColumn) {
        this.binBuffer.clear();
        final int firstBinStart = rawBinColumn.start;
        final int firstBinEnd = firstBinStart + this.miniBinWidth - 1;
        this.binBuffer.add(new MergingBin(firstBinStart, firstBinEnd));
        System.arraycopy(rawBinColumn.counts, 0, this.groupCounts, 0, this.nRawBinSets);
    }

    double medianCountOf(final MsBamRawBinColumn rawBinColumn) {
        System.arraycopy(rawBinColumn.counts, 0, this.sortedColumnCounts, 0, this.nRawBinSets);
        Arrays.sort(this.sortedColumnCounts);
        return (this.nRawBinSets % 2 == 0)
                ? (this.sortedColumnCounts[this.middleCount - 1] + this.sortedColumnCounts[this.middleCount]) / 2.0D
                : this.sortedColumnCounts[this.middleCount];
    }

    /**
     * Refuses a column in three cases. The first is a gap too wide: last end 1099 and next start
     * 1300 leave 200 positions, refused when maxBinGap is under 200, while start 1100 leaves 0.
     * The second is a group whose median has already reached the target. The third is a column
     * whose own median reaches the target, so it starts its own group.
     */
    boolean wouldAccept(final MsBamRawBinColumn rawBinColumn) {
        boolean wouldAccept = true;
        final int prevBinEnd = this.binBuffer.get(this.binBuffer.size() - 1).end;
        final int nextBinStart = rawBinColumn.start;
        if ((nextBinStart - prevBinEnd) - 1 > this.maxBinGap) {
            wouldAccept = false;
        } else if (this.getMedianGroupCount() >= this.targetBinCount) {
            wouldAccept = false;
        } else {
            final double medianColumnCount = this.medianCountOf(rawBinColumn);
            if (medianColumnCount >= this.targetBinCount) {
                wouldAccept = false;
            }
        }
        return wouldAccept;
    }

    void add(final MsBamRawBinColumn rawBinColumn) {
        final MergingBin prevBin = this.binBuffer.get(this.binBuffer.size() - 1);
        final int nextBinStart = rawBinColumn.start;
        // An adjacent column extends the last bin by one mini-bin, which assumes each column spans
        // exactly miniBinWidth. Otherwise a new bin starts after the gap, so one group can hold
        // several disjoint bins.
        if (nextBinStart == prevBin.end + 1) {
            prevBin.end += this.miniBinWidth;
        } else {
            final int nextBinEnd = nextBinStart + this.miniBinWidth - 1;
            this.binBuffer.add(new MergingBin(nextBinStart, nextBinEnd));
        }

        for (int i = 0; i < nRawBinSets; i++) {
            this.groupCounts[i] += rawBinColumn.counts[i];
        }
    }

    /**
     * Copies the bins into parallel start and end arrays and attaches the median of the summed
     * counts.
     */
    MsBamBinGroup makeBinGroup() {
        final int nBins = this.binBuffer.size();
        final int[] binStarts = new int[nBins];
        final int[] binEnds = new int[nBins];
        for (int b = 0; b < nBins; b++) {
            MergingBin bin = binBuffer.get(b);
            binStarts[b] = bin.start;
            binEnds[b] = bin.end;
        }
        return new MsBamBinGroup(this.getMedianGroupCount(), this.nSysCorrParams, nBins, binStarts, binEnds);
    }
}
