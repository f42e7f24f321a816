/*
 * Lombok-built value holder for the probe locus count, average standard deviation and per-sample
 * statistics.
 */
package bd.nexus.methcn;

import java.util.List;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class RefStats {

    private final Integer probeLocusCount;

    private final Double avgStdDev;

    private final List<RefSampleStats> samples;

}
