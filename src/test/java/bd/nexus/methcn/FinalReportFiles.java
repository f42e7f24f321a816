package bd.nexus.methcn;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Writes small Illumina Final Reports: a few probes on chromosomes 1-22, X and Y. A male sample
 * has about half the X intensity of a female one and a Y signal.
 */
class FinalReportFiles {

    /**
     * The 24 chromosomes are 1 to 22, then 23 for X and 24 for Y.
     */
    static final int PROBES_PER_CHROMOSOME = 4;

    /**
     * 24 chromosomes times 4 probes gives 96 probe lines.
     */
    static final int PROBE_COUNT = 24 * PROBES_PER_CHROMOSOME;

    /**
     * Writes the report; {@code male[i]} tells whether sample i is male. Probes are written in
     * reverse order when {@code reversed}, so later files need not share the first file's order.
     */
    static Path write(Path file, List<String> samples, boolean[] male, boolean reversed, long seed)
            throws IOException {
        // A fixed seed makes every intensity repeat from run to run.
        Random random = new Random(seed);
        List<String> probeLines = new ArrayList<>();
        for (int c = 1; c <= 24; c++) {
            String chr = c <= 22 ? Integer.toString(c) : c == 23 ? "X" : "Y";
            for (int p = 0; p < PROBES_PER_CHROMOSOME; p++) {
                StringBuilder line = new StringBuilder(targetId(c, p)).append('\t').append(chr)
                        .append('\t').append(1000 * c + p);
                for (int s = 0; s < samples.size(); s++) {
                    // Autosomes use 1.0. On X a male uses 0.5 and a female 1.0. On Y a male uses
                    // 1.0 and a female 0.05. male must have at least samples.size() entries.
                    double level = c <= 22 ? 1.0 : c == 23 ? (male[s] ? 0.5 : 1.0) : (male[s] ? 1.0 : 0.05);
                    // The base rises by 100 per sample and is scaled by a random factor in [0.9,
                    // 1.1). For sample 0 on an autosome that gives [1800, 2200).
                    double intensity = (2000 + 100 * s) * level * (0.9 + 0.2 * random.nextDouble());
                    line.append('\t').append(intensity);
                }
                probeLines.add(line.toString());
            }
        }
        if (reversed) {
            java.util.Collections.reverse(probeLines);
        }
        List<String> lines = new ArrayList<>();
        lines.add("[Header]");
        lines.add("GSGT Version\t2.0.4");
        lines.add("[Sample Methylation Profile]");
        StringBuilder header = new StringBuilder("TargetID\tCHR\tMAPINFO");
        for (String sample : samples) {
            header.append('\t').append(sample).append(".Intensity");
        }
        lines.add(header.toString());
        lines.addAll(probeLines);
        return Files.write(file, lines);
    }

    static String targetId(int chromosome, int probe) {
        // targetId(5, 1) gives "cg05001", so lines starting with "cg23" or "cg24" are exactly the
        // X and Y probes.
        return String.format("cg%02d%03d", chromosome, probe);
    }
}
