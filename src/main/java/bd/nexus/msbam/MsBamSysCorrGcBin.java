package bd.nexus.msbam;

/*
 * This represents a GC-content bin of a bin group.
 * GC and N bases are accumulated between the start and end boundaries.
 * GC-content calculated from accumulated counts.
 */
class MsBamSysCorrGcBin {
    // Target bin group and index of the parameter to set
    private final MsBamBinGroup binGroup;
    private final int sysCorrParamIndex;

    final Boundary startBoundary;
    final Boundary endBoundary;
    private int gcCount = 0;
    private int nCount = 0;

    /**
     * The range is clamped to 1 to chromLength; a range that ends up empty or inverted after
     * clamping throws instead of making a bin.
     */
    MsBamSysCorrGcBin(MsBamBinGroup binGroup, int sysCorrParamIndex, MsBamConfig.SysCorrParam paramType, int chromLength) {
        this.binGroup = binGroup;
        this.sysCorrParamIndex = sysCorrParamIndex;
        int start = paramType.getBinStart(binGroup);
        int end = paramType.getBinEnd(binGroup);
        // For example, a start of -50 becomes 1 and an end beyond the chromosome becomes its
        // length.
        if (start < 1) start = 1;
        if (end > chromLength) end = chromLength;
        if (start > end) throw new IllegalStateException("start > end: " + start + " > " + end);
        this.startBoundary = new Boundary(true, start);     // isStart, start
        this.endBoundary = new Boundary(false, end);        // !isStart, end
    }

    // Counts are accumulated here and persisted in done()
    void add(int gcIncrement, int nIncrement) {
        this.gcCount += gcIncrement;
        this.nCount += nIncrement;
    }

    void done() {
        // Indices are 0-based, start inclusive and end exclusive, so positions 1 to 100 give
        // indices 0 and 100, a total of 100 bases.
        final double totalCount = this.endBoundary.index - this.startBoundary.index;
        // GC content is that of the known bases, so 35 GC and 30 N in 100 give 35/70; when N
        // bases are 40 percent or more of the bin, GC content is NaN.
        final double gcContent = (this.nCount/totalCount < 0.4)
                                 ? (this.gcCount/(totalCount - this.nCount))
                                 : Double.NaN;
        this.binGroup.setSysCorrParam(this.sysCorrParamIndex, gcContent);
    }

    class Boundary implements Comparable<Boundary> {
        final boolean isStart;
        final int index;

        private Boundary(boolean isStart, int position) {  // Convert from 1-based position to 0-based, bounds-respecting array index
            this.isStart = isStart;
            // Position 1 as a start becomes index 0; position 100 as an end becomes exclusive
            // index 100.
            this.index = (isStart) ? position-1 : position;     // isStart: inclusive index; !isStart: exclusive index
        }

        MsBamSysCorrGcBin parent() {
            return MsBamSysCorrGcBin.this;
        }

        // Sort on index, then "end" before "start"
        @Override
        public int compareTo(Boundary other) {
            int dif = this.index - other.index;
            // At equal index an end sorts before a start, so a bin closing at an index closes
            // before another opens there.
            if (dif == 0 && this.isStart != other.isStart) dif = (this.isStart) ? 1 : -1;
            return dif;
        }
    }
}
