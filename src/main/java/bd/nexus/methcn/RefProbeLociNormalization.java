/*
 * Computes one normalization factor per sample: the median of that sample's intensities over the
 * autosomal probe loci. The result is indexed by sample slot, so it lines up with each locus's
 * intensity array.
 */
package bd.nexus.methcn;

import java.util.Collection;

class RefProbeLociNormalization
{
    double[] calculate(RefProbeLoci probeLoci)
    {
        int sampleCount = probeLoci.getInputSampleCount();

        double[] normalizations = new double[sampleCount];
        Collection<RefProbeLocus> probeLociCollection = probeLoci.asCollection();

        for(int sampleIndex = 0; sampleIndex < sampleCount; ++sampleIndex)
        {
            // Each sample gets a fresh median accumulator, sized to the total locus count because
            // there can be no more autosomal loci than that.
            IntensityMedian intensityMedian = new IntensityMedian(probeLociCollection.size());

            for(RefProbeLocus probeLocus : probeLociCollection)
            {
                if(probeLocus.getChrInfo().isAutosome())
                {
                    double intensity = probeLocus.getIntensity(sampleIndex);
                    intensityMedian.addIntensity(intensity);
                }
            }

            normalizations[sampleIndex] = intensityMedian.calculate();
        }

        return normalizations;
    }
}
