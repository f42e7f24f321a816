package bd.nexus.msbam;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/*
 * Calculates systemic correlate parameters of bin groups, such as GC content over the bin range of each bin group.
 */
class MsBamSysCorrParams {
    private final List<MsBamConfig.SysCorrParam> sysCorrParamTypes;
    private final Path seqDir;
    private final MsBamBinGroups binGroups;

    MsBamSysCorrParams(MsBamConfig config, MsBamBinGroups binGroups) {
        this.sysCorrParamTypes = config.getSysCorrParams();
        this.seqDir = config.getGenomeSequenceDir();
        this.binGroups = binGroups;
    }

    /**
     * Each bin group's GC bins are turned into sorted start and end boundaries; the sequence
     * between adjacent distinct indices is counted once and credited to every bin open across it.
     */
    void calculateGcContentParams(MsBamChromosome[] chromosomes, MsBamProgressMonitor.Task taskProgress) throws IOException {
        // Extract all GC content bins, make a list of "start" and "end" objects that contain an array index and a reference to the containing gcbin, sort the list, compare adjacent index values, skip if equal, read seq & count within segment if not

        BoundaryProcessor boundaryProcessor = new BoundaryProcessor();
        // The progress total counts bin group lists, not chromosomes, so progress advances once
        // per list.
        double nChromosomesToProcess = 0;
        for (MsBamChromosome chromosome : chromosomes)    // Count the bin group lists over all chromosomes
            nChromosomesToProcess += this.binGroups.allOfChromosome(chromosome.name).size();
        int nChromosomesProcessed = 0;
        for (MsBamChromosome chromosome : chromosomes) {
            final String chromName = chromosome.name;
            List<ArrayList<MsBamBinGroup>> allChromBinGroups = this.binGroups.allOfChromosome(chromName);

            // The sequence file is read only when the chromosome has bin group lists; a chromosome
            // without them is never read.
            byte[] chromSeq = (allChromBinGroups.isEmpty()) ? null : Files.readAllBytes(this.seqDir.resolve(chromName));
            for (ArrayList<MsBamBinGroup> chromBinGroups : allChromBinGroups) {
                if (! chromBinGroups.isEmpty()) {
                    // Boundaries are rebuilt for each list, so lists on the same chromosome are
                    // processed independently over the same sequence.
                    boundaryProcessor.makeBoundaries(chromBinGroups, chromSeq.length);
                    boundaryProcessor.processBoundaries(chromSeq);
                }
                ++nChromosomesProcessed;
                double progressFraction = nChromosomesProcessed / nChromosomesToProcess;
                taskProgress.updateTask(progressFraction, chromName);
            }
        }
    }

    private class BoundaryProcessor {
        private final ArrayList<MsBamSysCorrGcBin.Boundary> gcBoundaries = new ArrayList<>();
        private final ArrayList<MsBamSysCorrGcBin.Boundary> rightBoundaries = new ArrayList<>();
        private final ArrayList<MsBamSysCorrGcBin> withinBins = new ArrayList<>();
        private final GcCounter gcCounter = new GcCounter();

        private void makeBoundaries(ArrayList<MsBamBinGroup> chromBinGroups, int chromSeqLength) {
            this.gcBoundaries.clear();
            this.gcBoundaries.ensureCapacity(2 * chromBinGroups.size());
            for (MsBamBinGroup binGroup : chromBinGroups) {
                for (int p = 0; p < MsBamSysCorrParams.this.sysCorrParamTypes.size(); ++p) {
                    MsBamConfig.SysCorrParam paramType = MsBamSysCorrParams.this.sysCorrParamTypes.get(p);
                    if (paramType.isGcContent()) {
                        MsBamSysCorrGcBin gcBin = new MsBamSysCorrGcBin(binGroup, p, paramType, chromSeqLength);
                        this.gcBoundaries.add(gcBin.startBoundary);
                        this.gcBoundaries.add(gcBin.endBoundary);
                    }
                }
            }
            // Sorting puts ends before starts at a shared index, which processBoundaries relies
            // on.
            Collections.sort(this.gcBoundaries);
        }

        private void processBoundaries(byte[] chromSeq) {
            final int nGcBoundaries = this.gcBoundaries.size();
            this.rightBoundaries.clear();
            this.withinBins.clear();
            // Collect the bins whose boundaries share the first index; these must all be "start" boundaries
            int leftIndex = this.gcBoundaries.get(0).index;
            int b;
            for (b = 0; b < nGcBoundaries && this.gcBoundaries.get(b).index == leftIndex; ++b) {
                MsBamSysCorrGcBin.Boundary boundary = this.gcBoundaries.get(b);
                if (! boundary.isStart) throw new IllegalStateException("First GC-content boundaries should all be 'start' boundaries");
                this.withinBins.add(boundary.parent());
            }
            // At least two distinct indices are required; this holds whenever some bin has a
            // positive length.
            if (! (b < nGcBoundaries) ) throw new IllegalStateException("All GC-content boundaries have same index (" + b + " >= " + nGcBoundaries + ")");

            while (b < nGcBoundaries) {
                this.rightBoundaries.clear();
                int rightIndex = this.gcBoundaries.get(b).index;
                if (! (rightIndex > leftIndex) ) throw new IllegalStateException("rightIndex <= leftIndex");
                // Collect all boundaries at the next index into the "right" list
                while (b < nGcBoundaries && this.gcBoundaries.get(b).index == rightIndex) {
                    this.rightBoundaries.add(this.gcBoundaries.get(b++));
                }
                // Count the segment between left and right index for all open bins, if there are any
                if (! this.withinBins.isEmpty()) {
                    // The segment is counted once, however many bins are open over it.
                    this.gcCounter.count(chromSeq, leftIndex, rightIndex);
                    for (MsBamSysCorrGcBin bin : this.withinBins) {
                        bin.add(this.gcCounter.nGc, this.gcCounter.nN);
                    }
                }
                // Open bins that start here; finish and close bins that end here
                for (MsBamSysCorrGcBin.Boundary rightBoundary : this.rightBoundaries) {
                    MsBamSysCorrGcBin parentBin = rightBoundary.parent();
                    if (rightBoundary.isStart)       this.withinBins.add(parentBin);
                    else { parentBin.done(); this.withinBins.remove(parentBin); }
                }
                leftIndex = rightIndex;
            } // while (b < nGcBoundaries)
            // Every start has an end at a greater index, so all bins must be closed by the last
            // boundary.
            if (! this.withinBins.isEmpty()) throw new IllegalStateException("GC-content bins remain after last boundary");
        }
    }

    private static class GcCounter {
        private int nGc = 0;
        private int nN = 0;

        /**
         * Counts are reset on each call and cover the half-open range from leftIndex to
         * rightIndex; other bytes are counted in neither total.
         */
        void count(byte[] chromSeq, int leftIndex, int rightIndex) {
            this.nGc = 0;
            this.nN = 0;
            for (int i = leftIndex; i < rightIndex; ++i) {
                switch (chromSeq[i]) {
                    case 'C': case 'c': case 'G': case 'g':
                        ++this.nGc;
                        break;
                    case 'N': case 'n':
                        ++this.nN;
                        break;
                }
            }
        }
    }
}
