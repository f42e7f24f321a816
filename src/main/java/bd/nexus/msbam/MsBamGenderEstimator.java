/*
 * Estimates a sample's gender from raw depth counts. It sums nucleotide counts over the given
 * chromosomes and calls the sample FEMALE when chromosome Y holds under 0.3% of the total, MALE
 * otherwise, so it never returns BOTH.
 */
package bd.nexus.msbam;

class MsBamGenderEstimator {

    private static final double MAX_FEMALE_CHR_Y_FRACTION = 0.003;

    MsBamGender estimateGender(MsBamChromosome[] chromosomes,
                               MsBamRawDepthTree rawDepthTree,
                               String depthFileName) {
        long countTotal = 0;
        long countY = 0;
        for (MsBamChromosome chromosome: chromosomes) {
            long count = rawDepthTree.countChromNucleotides(chromosome.name);
            countTotal += count;
            if (chromosome.isChrY()) {
                countY += count;
            }
        }
        if (countTotal == 0) {
            // We can't make a gender estimate.
            String msg = "No usable reads: unable to estimate gender "
                    + " for raw depth file (" + depthFileName + ")";
            throw new MsBamCompletionException(msg);
        }
        // For example, 2,000 Y nucleotides out of 1,000,000 gives 0.002, which is FEMALE. Exactly
        // 3,000 gives 0.003, which is MALE because the comparison is strict.
        double chrYFraction = (double) countY / countTotal;
        return (chrYFraction < MAX_FEMALE_CHR_Y_FRACTION)
                ? MsBamGender.FEMALE : MsBamGender.MALE;
    }

}
