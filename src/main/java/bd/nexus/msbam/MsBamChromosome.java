package bd.nexus.msbam;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.regex.Pattern;

/**
 * Information about chromosome, e.g. as loaded from a cytobands .txt file.
 */
public class MsBamChromosome {

    private static final Pattern TAB = Pattern.compile("\t");

    private static final String CHR_X_SHORT_NAME = "X";
    private static final String CHR_Y_SHORT_NAME = "Y";


    /** The chromosome name. */
    public final String name;
    
    /** The chromosome length. */
    final int size;
    
    /**
     * Coordinates are 1-based and inclusive: minStart is always 1 and maxEnd equals size.
     */
    public final int minStart;
    public final int maxEnd;
    

    public MsBamChromosome(String name, int size) {
        this.name     = name;
        this.size     = size;
        this.minStart = 1;
        this.maxEnd   = size;
    }
    /**
     * @return true if this is the X chromosome
     */
    public boolean isChrX() {
        return CHR_X_SHORT_NAME.equals(shortName());
    }

    /**
     * @return true if this is the Y chromosome
     */
    boolean isChrY() {
        return CHR_Y_SHORT_NAME.equals(shortName());
    }
    
    private String shortName() {
        // Only a lowercase "chr" prefix is removed, so "CHRX" is not recognised as X.
        if (name.startsWith("chr")) {
            return name.substring(3);
        }
        return name;
    }


    /**
     * A comparator for the chromosomes intended to allow chromosomes to compare in karyotype
     * order (chr1,chr2,..,chrX,chrY), with special treatment for mitochondrial
     * chromosomes (see code for details).
     * Examples: chr2 < chr10; chr19 < chr20; chr22 < chrX < chrY < chrM
     */
    private static final Comparator<MsBamChromosome> chromComparator = (c1, c2) -> {
        var n1 = c1.shortName();
        var n2 = c2.shortName();

        // Push mitochondrial to last
        if  (n1.startsWith("M")) { return  1; }
        if  (n2.startsWith("M")) { return -1; }

        // Push Y (and X) to second-last (third-last)
        if    (n1.equals(CHR_Y_SHORT_NAME)) { return  1; }
        if    (n2.equals(CHR_Y_SHORT_NAME)) { return -1; }
        if    (n1.equals(CHR_X_SHORT_NAME)) { return  1; }
        if    (n2.equals(CHR_X_SHORT_NAME)) { return -1; }

        // For other chromosomes the shorter name sorts first; names of equal
        // length compare lexicographically
        if (n1.length() == n2.length()) {
            return n1.compareTo(n2);
        }
        return (n1.length()  < n2.length()) ? -1 : 1;
    };

    /**
     * Load the chromosome name and size from a cytobands .txt file. The expected columns are
     * "chromosome start end ..." (first = chromosome, second = start, third = end).
     * @param cytobandFile
     * Path of a cytoband .txt file
     * @return
     * Array of chromosomes described by the cytobandFile
     * @throws IOException
     * If there was an I/O error reading the .txt
     */
    static MsBamChromosome[] loadChromosomes(Path cytobandFile) throws IOException {
        var chromosomes = new ArrayList<MsBamChromosome>(32);

        String prevChromName = null;
        // Running maximum band end for the chromosome being read; this becomes its size.
        int maxEnd = 0;
        for (var line : Files.readAllLines(cytobandFile, StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue; // Ignore blank lines or comments
            }
            var values = TAB.split(line);

            if (values.length < 3) {
                var msg = "Reading cytoband file (" + cytobandFile + "): "
                        + "expected at least 3 tab-separated values (" + line + ")";
                throw new MsBamCompletionException(msg);
            }
            String chromName = values[0];
            int start, end;
            try {
                start = Integer.parseInt(values[1]);
            }
            catch (NumberFormatException e) {
                var msg = "Reading cytoband file (" + cytobandFile + "): "
                        + "unable to parse region start (" + line + ")";
                throw new MsBamCompletionException(msg);
            }
            try {
                end = Integer.parseInt(values[2]);
            }
            catch (NumberFormatException e) {
                var msg = "Reading cytoband file (" + cytobandFile + "): "
                        + "unable to parse region end (" + line + ")";
                throw new MsBamCompletionException(msg);
            }

            // Rows for one chromosome must be contiguous. If a name appears again after another
            // chromosome, it is added a second time.
            if (chromName.equals(prevChromName)) {
                // Only the end is used for extra rows; their starts are not checked.
                if (maxEnd < end) { maxEnd = end; }
                continue;
            }

            if (prevChromName != null) {
                chromosomes.add(new MsBamChromosome(prevChromName, maxEnd));
            }
            prevChromName = chromName;

            // Only the first band of each chromosome is checked, and a start other than 1 just
            // prints a warning without stopping the load.
            if (start != 1) {
                var msg = "Reading cytoband file (" + cytobandFile + "): "
                        + "expected first region to start at 1 (" + line + ")";
                System.err.println("WARNING: " + msg);
            }
            maxEnd = end;
        }

        // Flushes the last chromosome, which the loop only adds when it sees a new name. An empty
        // file gives an empty array.
        if (prevChromName != null) {
            chromosomes.add(new MsBamChromosome(prevChromName, maxEnd));
        }

        chromosomes.sort(chromComparator);
        return chromosomes.toArray(new MsBamChromosome[0]);
    }
}
