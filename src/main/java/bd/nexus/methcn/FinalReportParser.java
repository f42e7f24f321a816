package bd.nexus.methcn;

import bd.nexus.common.RefCompletionException;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import lombok.Value;
import lombok.experimental.NonFinal;

/**
 * Parser of methylation Final Report files.
 * <p>Reads the header up to the {@code Sample Methylation Profile} column headers and, optionally, the probe
 * records that follow.
 */
class FinalReportParser {

    /** Tab character {@link Pattern}, used to split lines into values. */
    private static final Pattern TAB_PATTERN = Pattern.compile("\t");

    /** Marker {@link String} of the beginning of the {@code Sample Methylation Profile}. */
    private static final String PROFILE_START = "[Sample Methylation Profile]";

    /** Column name for target ID column. */
    private static final String TARGET_ID = "TargetID";

    /** Column name for chromosome column. */
    private static final String CHR = "CHR";

    /** Sample name suffix of intensity columns. */
    private static final String INTENSITY_SUFFIX = ".Intensity";

    /** Value to indicate undefined column index. */
    private static final int UNDEFINED_INDEX = -1;

    /** Estimated number of probes in FinalReport, used as initial capacity of the probe list. */
    private static final int PROBE_COUNT_ESTIMATE = 1 << 20;

    /**
     * Package-level logger, so skip counts from parseProbes appear under the package's logging
     * configuration.
     */
    private final Logger logger = Logger.getLogger(getClass().getPackage().getName());

    /**
     * Reads only up to and including the column header line, so the returned report has an empty
     * probe list.
     */
    FinalReport parseHeaderOnly(Path file) {
        return parse(file, false);
    }

    /**
     * Reads the header and then every probe line to end of file.
     */
    FinalReport parseAll(Path file) {
        return parse(file, true);
    }

    /**
     * Any IOException, including one thrown while reading probes, becomes a
     * RefCompletionException, so callers never see a partial report.
     */
    private FinalReport parse(Path file, boolean shouldParseProbes) {
        // US-ASCII decoding fails on any non-ASCII byte with an IOException, which is then
        // reported as unreadable.
        try (BufferedReader in = Files.newBufferedReader(file, StandardCharsets.US_ASCII)) {
            Columns columns = parseHeaderColumns(in);
            // The same reader is passed on, so probe parsing starts right after the column header
            // line.
            List<FinalReport.Probe> probes = (shouldParseProbes) ? parseProbes(in, columns) : Collections.emptyList();
            return new FinalReport(file, columns.getSampleNames(), probes);
        } catch (IOException e) {
            String msg = "Unable to read full Final Report: " + e.getMessage();
            throw new RefCompletionException(msg);
        }
    }

    private List<FinalReport.Probe> parseProbes(BufferedReader in, Columns columns) throws IOException {
        // Lines shorter than this lack at least one needed column and are skipped instead of
        // failing on a missing index.
        int minColCount = columns.getMinCount();
        int targetIdColIndex = columns.getTargetIdIndex();
        int chrColIndex = columns.getChrIndex();
        int[] intensityColIndexes = columns.getIntensityColIndexes();

        // Read probes
        int nIncompleteSkipped = 0;
        // A large initial capacity avoids repeated array growth on big reports; smaller reports
        // only waste the unused slots.
        ArrayList<FinalReport.Probe> probes = new ArrayList<>(PROBE_COUNT_ESTIMATE);
        for (String line; (line = in.readLine()) != null; ) {
            // Pattern.split drops trailing empty strings, so a line ending in empty fields may
            // count as incomplete and be skipped.
            String[] values = TAB_PATTERN.split(line);

            // Skip incomplete records
            if (values.length < minColCount) {
                // Counted rather than reported one by one; only the total is logged after the
                // loop.
                nIncompleteSkipped++;
                continue;
            }

            // Assembling probe record with intensities
            String targetId = values[targetIdColIndex];
            String chr = values[chrColIndex];
            double[] intensities = new double[intensityColIndexes.length];
            // Every slot is overwritten by the loop below, so this fill has no effect when parsing
            // succeeds.
            Arrays.fill(intensities, Double.NaN);
            for (int sampleIndex = 0; sampleIndex < intensityColIndexes.length; sampleIndex++) {
                int intensityColIndex = intensityColIndexes[sampleIndex];
                // A non-numeric intensity throws NumberFormatException, which is not caught here
                // and ends the whole parse; "NaN" and "Infinity" parse and are kept.
                intensities[sampleIndex] = Double.parseDouble(values[intensityColIndex]);
            }

            FinalReport.Probe probe = new FinalReport.Probe(targetId, chr, intensities);
            probes.add(probe);
        }

        // Logged even when the count is zero.
        logger.info("Skipped " + nIncompleteSkipped + " probes with incomplete records.");
        return probes;
    }

    /**
     * {@link #parseHeaderColumns(BufferedReader)} -> {@link #parseColumnHeaderLine(String)} results.
     */
    @Value
    @NonFinal
    private static class Columns {

        /** {@link List} of sample names. */
        List<String> sampleNames;

        /**
         * Smallest column count on probe line(s) that contain all relevant information necessary for record
         * processing.
         */
        int minCount;

        /** {@code TargetID} column index. */
        int targetIdIndex;

        /** {@code CHR} column index. */
        int chrIndex;

        /**
         * Intensity column indexes.
         *
         * @see #sampleNames
         */
        int[] intensityColIndexes;

    }

    /**
     * Parses Final Report header, ensuring that {@link #PROFILE_START} is present and followed by the column headers,
     * and returns {@link Columns} object.
     *
     * @param in {@link BufferedReader} of Final Report file on which calling {@link BufferedReader#readLine()}
     *     consecutively produces the Final Report header lines, including column header line
     *
     * @throws IOException if reading from {@code in} fails
     */
    private Columns parseHeaderColumns(BufferedReader in) throws IOException {
        // Skipping forward to after beginning of methylation profile
        String line = in.readLine();
        // Distinguishes an empty file from one that lacks the profile marker, giving each its own
        // message.
        if (line == null) {
            String msg = "Final Report file is empty.";
            throw new RefCompletionException(msg);
        }
        // The marker must fill the whole line exactly; surrounding spaces or a trailing tab
        // prevent a match.
        while ((line != null) && !line.equals(PROFILE_START)) {
            line = in.readLine();
        }
        if (line == null) {
            String msg = "Unable to find start of Sample Methylation Profile.";
            throw new RefCompletionException(msg);
        }
        // The column header line must come directly after the marker line.
        line = in.readLine();
        if (line == null) {
            String msg = "Sample Methylation Profile is empty (not even column headers).";
            throw new RefCompletionException(msg);
        }

        // Now at column header line -- [TargetID, CHR, Indiv1.Intensity...]
        return parseColumnHeaderLine(line);
    }

    /**
     * Parses {@link #PROFILE_START} column header line, ensuring that
     * <ul>
     *     <li>{@link #TARGET_ID} header is present and unique</li>
     *     <li>{@link #CHR} header is present and unique</li>
     *     <li>at least one {@code *.Intensity} header is present and unique</li>
     * </ul>
     *
     * @see #parseHeaderColumns(BufferedReader)
     */
    private Columns parseColumnHeaderLine(String headerLine) {
        // An empty header line would split into a single empty column and be reported as a missing
        // column, so it gets its own message instead.
        if (headerLine.isEmpty()) {
            String msg = "Methylation profile header line is empty.";
            throw new RefCompletionException(msg);
        }

        // Parsing columns of header line
        int targetIdIndex = UNDEFINED_INDEX;
        int chrIndex = UNDEFINED_INDEX;
        List<String> sampleNames = new ArrayList<>();
        List<Integer> intensityIndexes = new ArrayList<>();
        // Columns that are neither TargetID, CHR nor an intensity are ignored, but they still
        // count toward column positions.
        String[] columnNames = TAB_PATTERN.split(headerLine);
        for (int columnIndex = 0; columnIndex < columnNames.length; columnIndex++) {
            String columnName = columnNames[columnIndex];
            if (columnName.equals(TARGET_ID)) {
                assertColumnUnique(targetIdIndex, TARGET_ID, headerLine);
                targetIdIndex = columnIndex;
            } else if (columnName.equals(CHR)) {
                assertColumnUnique(chrIndex, CHR, headerLine);
                chrIndex = columnIndex;
            } else if (columnName.endsWith(INTENSITY_SUFFIX)) {
                // Strips the suffix, e.g. "Indiv1.Intensity" becomes sample "Indiv1"; the header
                // ".Intensity" alone gives an empty sample name.
                String sampleName = columnName.substring(0, columnName.length() - INTENSITY_SUFFIX.length());
                // Linear search over the names so far, so the check costs quadratic time in the
                // number of samples.
                assertSampleNameUnique(sampleNames, sampleName, headerLine);
                // sampleNames and intensityIndexes grow together, so position i in one matches
                // position i in the other.
                sampleNames.add(sampleName);
                intensityIndexes.add(columnIndex);
            }
        }

        // Assert consistent column structure
        assertColumnFound(targetIdIndex, TARGET_ID, headerLine);
        assertColumnFound(chrIndex, CHR, headerLine);
        assertIntensitiesFound(intensityIndexes, headerLine);

        // Calculating minimum column count
        int minIndex = Math.max(targetIdIndex, chrIndex);
        for (int intensityIndex : intensityIndexes) {
            minIndex = Math.max(minIndex, intensityIndex);
        }
        int minCount = minIndex + 1;

        int[] intensityIndexesArray = intensityIndexes.stream().mapToInt(index -> index).toArray();
        return new Columns(sampleNames, minCount, targetIdIndex, chrIndex, intensityIndexesArray);
    }

    // Column header processing

    /** Asserts {@code columnIndex} is at its {@link #UNDEFINED_INDEX} value. */
    private void assertColumnUnique(int columnIndex, String columnName, String headerLine) {
        if (columnIndex != UNDEFINED_INDEX) {
            String msg = "Multiple \"" + columnName + "\" column headers (" + headerLine + ')';
            throw new RefCompletionException(msg);
        }
    }

    /** Asserts {@code sampleNames} does not contain {@code sampleName}. */
    private void assertSampleNameUnique(List<String> sampleNames, String sampleName, String headerLine) {
        if (sampleNames.contains(sampleName)) {
            String msg = "Multiple \"" + sampleName + INTENSITY_SUFFIX + "\" column headers (" + headerLine + ')';
            throw new RefCompletionException(msg);
        }
    }

    /** Asserts {@code columnIndex} is not at its {@link #UNDEFINED_INDEX} value. */
    private void assertColumnFound(int columnIndex, String columnName, String headerLine) {
        if (columnIndex == UNDEFINED_INDEX) {
            String msg = "No \"" + columnName + "\" column found in Final Report file (" + headerLine + ')';
            throw new RefCompletionException(msg);
        }
    }

    /** Asserts {@code intensityIndexes} is not empty. */
    private void assertIntensitiesFound(List<Integer> intensityIndexes, String headerLine) {
        if (intensityIndexes.isEmpty()) {
            String msg = "No \"*" + INTENSITY_SUFFIX + "\" columns found in Final Report file (" + headerLine + ')';
            throw new RefCompletionException(msg);
        }
    }

}
