/*
 * Per-sample result record built with a Lombok builder. Lombok supplies getters, equals, hashCode
 * and toString, and the boxed Double fields can hold null.
 */
package bd.nexus.methcn;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public final class RefSampleStats
{
    private final String fileName;
    private final String sampleName;
    private final String estimatedGender;
    private final Double autosomeMedianIntensity;
    private final Double stdDevFromAutosomeMean;
    private final Double stdDevFromProbeLocusMean;
}
