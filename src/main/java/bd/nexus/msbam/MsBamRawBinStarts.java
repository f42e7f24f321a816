package bd.nexus.msbam;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Maps chromosome name to the ascending start positions of the mini bins placed inside its
 * binnable regions.
 */
class MsBamRawBinStarts {

    private final int miniBinWidth;
    /**
     * Replaced as a whole by assignWithinRegions, so earlier content is discarded.
     */
    private HashMap<String, int[]> rawBinStarts = new HashMap<>();


    MsBamRawBinStarts(int miniBinWidth) {
        this.miniBinWidth = miniBinWidth;
    }

    int[] get(String chromName) { return rawBinStarts.get(chromName);}

    Set<Map.Entry<String, int[]>> byChromosome() { return rawBinStarts.entrySet(); }

    // Returns the number of chromosomes
    int nChromosomes() { return rawBinStarts.size(); }

    // For each chromosome in binnableRegions (an array of start-end pairs per chromosome),
    // creates an array holding the start positions of the mini bins that fit within its regions.
    void assignWithinRegions(MsBamBinnableRegions binnableRegions) {
        rawBinStarts = new HashMap<>(binnableRegions.nChromosomes());

        for (Map.Entry<String, int[]> entry : binnableRegions.byChromosome()) {
            String chromName = entry.getKey();
            int[] regions = entry.getValue();

            int nRawBins = 0;
            // This first pass only sizes the array; the second pass must apply the same per-region
            // rule.
            for (int br = 0; br < regions.length; br += 2) {
                // Number of whole mini bins that fit in this region
                int brLen = (regions[br+1] - regions[br]) + 1;
                // Integer division drops a partial bin; for example a region of length 250 with
                // width 100 gives 2 bins.
                nRawBins += (brLen / miniBinWidth);
            }

            int[] rawStarts = new int[nRawBins];
            nRawBins = 0;
            for (int br = 0; br < regions.length; br += 2) {
                final int brStart = regions[br];
                final int brEnd = regions[br + 1];
                int brLen = (brEnd - brStart) + 1;

                int nMiniBins = brLen / miniBinWidth;
                if (nMiniBins <= 0) continue;

                // Center the mini bins in the region; an odd leftover nucleotide goes to the end
                int mbStart = brStart + ((brLen % miniBinWidth) / 2);
                for (int mb = 0; mb < nMiniBins; ++mb) {
                    rawStarts[nRawBins++] = mbStart + (mb * miniBinWidth);
                }
            }
            if (nRawBins != rawStarts.length) {
                throw new IllegalStateException("nRawBins != rawStarts.length");
            } else if (rawBinStarts.put(chromName, rawStarts) != null) {
                throw new IllegalStateException("duplicate chromosome (" + chromName + ")");
            }
        }
    }

}
