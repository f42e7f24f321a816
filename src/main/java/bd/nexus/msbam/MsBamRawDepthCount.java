package bd.nexus.msbam;

// Accumulates a nucleotide count
class MsBamRawDepthCount {

    /**
     * Kept as a long so it can build up past the int range before getCountAsInt checks it.
     */
    private long count = 0;

    void add(long increment) {
        count += increment;
    }

    void reset() { count = 0; }

    // Returns the count as an int; fails if it exceeds the int range
    int getCountAsInt() {
        // A negative count can arise only from a negative increment, since add does not check its
        // argument.
        if (count < 0) throw new IllegalStateException("count < 0");
        else if (count > Integer.MAX_VALUE) {
            throw new MsBamCompletionException(
                    "Nucleotide count exceeded integer maximum value: bin size too large?"
            );
        }
        return (int) count;
    }

}
