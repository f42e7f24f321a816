package bd.nexus.methcn;

import java.nio.file.Path;
import java.util.List;

import lombok.Value;

/**
 * An immutable struct-type representation of an Illumina final report file.
 */
@Value
public class FinalReport {
    /**
     * Report file together with the sample names and per-probe data read from it.
     */
    Path file;
    List<String> sampleNames;
    List<Probe> probes;

    @Value
    public static class Probe {
        String targetId;
        String chr;
        double[] intensities;
    }
}
