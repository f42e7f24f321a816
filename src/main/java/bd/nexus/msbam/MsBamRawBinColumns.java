/*
 * Reads one binary raw depth file per row and serves their bin counts column by column, with each
 * count divided by its row's normalizing divisor. The calls must come in order: open, then
 * readAndCheckHeader (which checks every header against the master config and fills rowsByGender),
 * then readTotalNucsAndCalcNormDivs, then readColumns for each bin in ascending chromosome and
 * start order, then close. Each RawBinRow reads its stream strictly forward and keeps a one-bin
 * lookahead. A request for a bin behind that lookahead gets zero. A request past it is fatal.
 */
package bd.nexus.msbam;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

// A collection of raw bin columns read from one or more raw depth files.
//
// Each raw bin column contains the counts of all rows (files) for one raw bin.
// Each count is normalized by the normalizing divisor of the file it came from.
class MsBamRawBinColumns implements AutoCloseable {

    /**
     * Prepended to every error message and warning description so they can be traced to this
     * stage.
     */
    private static final String MSG_PREFIX = "bin groups: raw bin columns: ";
    private static final Logger LOGGER =
            Logger.getLogger(MsBamRawBinColumns.class.getPackage().getName());

    private final MsBamNormDivCalculator normDivCalculator = new MsBamNormDivCalculator();
    /**
     * Empty until readAndCheckHeader runs, so nRows, readTotalNucsAndCalcNormDivs and readColumns
     * dereference a null array if called earlier. The BOTH entry is the allRows array itself, not
     * a filtered copy.
     */
    private final EnumMap<MsBamGender, RawBinRow[]> rowsByGender = new EnumMap<>(MsBamGender.class);
    /**
     * A gender has no entry when it has no rows or its median is not positive, and
     * getMedianNormalizingDivisor then returns null.
     */
    private final EnumMap<MsBamGender, Double> medianNormDivByGender = new EnumMap<>(MsBamGender.class);

    // Data members:
    private final RawBinRow[] allRows;

    private MsBamRawBinColumns(RawBinRow[] allRows) {
        this.allRows = allRows;
    }

    // Perform basic initialisation (rows)
    static MsBamRawBinColumns open(ArrayList<Path> rawDepthFiles) throws IOException {
        ArrayList<RawBinRow> rows = new ArrayList<>(rawDepthFiles.size());
        for (Path rawDepthFile : rawDepthFiles) {
            RawBinRow row;
            try {
                row = new RawBinRow(rawDepthFile);
            } catch (IOException e) {
                // Closes the streams already opened before throwing, so a failure on the third
                // file still closes the first two; the failing file never got a stream.
                for (RawBinRow alreadyOpened : rows) alreadyOpened.close();
                throw new MsBamCompletionException(
                        "Unable to open raw depth file (" + rawDepthFile + "): " + e.getMessage());
            }
            rows.add(row);
        }

        // Row order follows the order of rawDepthFiles, and this index is the row index used by
        // every later loop.
        return new MsBamRawBinColumns(rows.toArray(new RawBinRow[0]));
    }

    int nRows(MsBamGender gender) {
        return rowsByGender.get(gender).length;
    }

    Double getMedianNormalizingDivisor(MsBamGender gender) {
        return medianNormDivByGender.get(gender);
    }

    List<String> readAndCheckHeader(MsBamConfig master) throws IOException {
        // The EnumSet merges duplicates, so a mismatch found in several files yields one warning,
        // and the list comes out in enum declaration order.
        EnumSet<Warning> warningSet = EnumSet.noneOf(Warning.class);

        for (RawBinRow row : allRows) warningSet.addAll(row.readAndCheckHeader(master));
        // Has to come after every header is read, because each row's gender is only known from its
        // own header.
        populateRowsByGender(allRows);

        final ArrayList<String> warningList = new ArrayList<>(warningSet.size());
        for (Warning warning : warningSet) {
            if (warningSet.contains(warning)) warningList.add(warning.description());
        }

        return warningList;
    }

    private void populateRowsByGender(RawBinRow[] allRows) {
        for (MsBamGender gender : MsBamGender.values()) {
            if (gender == MsBamGender.BOTH) rowsByGender.put(gender, allRows);
            else {
                // Keeps file order. A row whose header had no Gender line keeps the BOTH default,
                // so it is matched only by the BOTH entry.
                RawBinRow[] rowsForGender = Arrays.stream(allRows)
                        .filter(row -> row.getGender() == gender)
                        .toArray(RawBinRow[]::new);
                rowsByGender.put(gender, rowsForGender);
            }
        }
    }

    // Reads total nucleotides from all files and calculates individual normalizing divisors.
    // Then calculates the median normalizing divisor for each MsBamGender.
    void readTotalNucsAndCalcNormDivs(double genomeSize, int minimumBinWidth) {
        // Each file's total is the long right after its header, so this must follow
        // readAndCheckHeader.
        final long[] totalNucleotides = readTotalNucleotides();

        for (int rowIndex = 0; rowIndex < allRows.length; ++rowIndex) {
            final double normalizingDivisor = normDivCalculator.calcNormDiv(
                    genomeSize, minimumBinWidth, totalNucleotides[rowIndex]);
            allRows[rowIndex].setNormalizingDivisor(normalizingDivisor);
        }

        for (MsBamGender gender : MsBamGender.values()) {
            final double[] normDivForGender = Arrays.stream(rowsByGender.get(gender))
                    .mapToDouble(row -> row.getNormalizingDivisor())
                    .toArray();
            // A gender with no rows is skipped, which leaves it without a median.
            if (normDivForGender.length <= 0) continue;

            double medianNormDiv = normDivCalculator.calcMedianNormDiv(normDivForGender);
            // A median of zero or less is not stored, so callers see null for that gender.
            if (medianNormDiv > 0) medianNormDivByGender.put(gender, medianNormDiv);
        }
    }

    private long[] readTotalNucleotides() {
        final long[] totalNucleotides = new long[allRows.length];

        for (int r = 0; r < allRows.length; ++r) {
            totalNucleotides[r] = allRows[r].readTotalNucleotides();
        }

        return totalNucleotides;
    }

    // Reads the counts of all rows for the given raw bin and returns, for each requested
    // gender, a column holding the normalized counts of the rows of that gender.
    EnumMap<MsBamGender, MsBamRawBinColumn> readColumns(Set<MsBamGender> relevantGenders,
                                                      int chromIndex, int binStart) {
        // First we read all the data from all input (ordered by input line)
        final int[] rawCounts = new int[allRows.length];
        // Every row is read exactly once per bin, before the split by gender, because readCount
        // consumes the matching entry. Reading inside the gender loop would give the second gender
        // zeros or a skip error.
        for (int rowIndex = 0; rowIndex < rawCounts.length; ++rowIndex) {
            rawCounts[rowIndex] = allRows[rowIndex].readCount(chromIndex, binStart);
        }

        final EnumMap<MsBamGender, MsBamRawBinColumn> columnsByGender =
                new EnumMap<>(MsBamGender.class);
        for (MsBamGender gender : relevantGenders) {
            final int nRowsForGender = rowsByGender.get(gender).length;
            final MsBamRawBinColumn rawBinColumn = new MsBamRawBinColumn(binStart, nRowsForGender);
            int genderIndex = 0;
            // Packs the rows of one gender into consecutive slots in file order. With row genders
            // [M, F, M], the MALE column gets row 0 in slot 0 and row 2 in slot 1.
            for (int rowIndex = 0; rowIndex < rawCounts.length; ++rowIndex) {
                RawBinRow row = allRows[rowIndex];
                if (gender == MsBamGender.BOTH || gender == row.getGender()) {
                    // Write the normalized count of each row of that particular gender
                    rawBinColumn.counts[genderIndex++] =
                            rawCounts[rowIndex] / row.getNormalizingDivisor();
                }
            }
            // Guards that this filter matches the one in populateRowsByGender, so every slot of
            // the column was filled.
            if (genderIndex != nRowsForGender) throw new IllegalStateException("Gender rows mismatch");
            columnsByGender.put(gender, rawBinColumn);
        }

        return columnsByGender;
    }

    @Override
    public void close() throws IOException {
        for (RawBinRow row : allRows) row.close();
    }


    /**
     * Mismatches that are reported but do not stop the run; each description carries MSG_PREFIX.
     */
    private enum Warning {
        BINNABLE_REGIONS_FILENAME("binnable-regions filename mismatch");

        private final String description;

        Warning(String description) {
            this.description = description;
        }

        private String description() {
            return MSG_PREFIX + description;
        }
    }

    /**
     * One decoded start/count pair, tagged with the chromosome index of the record it came from.
     */
    private static class RawBin {
        private final int chrom;
        private final int start;
        private final int count;

        private RawBin(int chrom, int start, int count) {
            this.chrom = chrom;
            this.start = start;
            this.count = count;
        }
    }

    // Handles reading data from the binary raw depth-of-coverage files
    private static class RawBinRow {
        private final Path rawDepthFile;
        private final DataInputStream in;
        /**
         * Stays BOTH unless the header has a Gender line.
         */
        private MsBamGender gender = MsBamGender.BOTH;

        /**
         * NaN until setNormalizingDivisor runs, so counts read before that divide to NaN.
         */
        private double normalizingDivisor = Double.NaN;

        /**
         * The end test uses in.available() returning 0 after the previous record's bins are used
         * up.
         */
        private boolean haveReadToEndOfFile = false;
        private int currentChromIndex = -1;
        /**
         * Bins still unread in the current chromosome record; zero means the next read starts a
         * new record.
         */
        private int remainingBinsForChrom = 0;
        /**
         * One bin of lookahead that readCount has not consumed yet.
         */
        private RawBin nextRawBin = null;

        private RawBinRow(Path rawDepthFile) throws IOException {
            this.rawDepthFile = rawDepthFile;
            // The stream is read strictly forward: header lines, then the total-nucleotides long,
            // then chromosome records.
            this.in = new DataInputStream(new BufferedInputStream(Files.newInputStream(rawDepthFile)));
        }

        MsBamGender getGender() {
            return gender;
        }

        private void setNormalizingDivisor(double normalizingDivisor) {
            this.normalizingDivisor = normalizingDivisor;
        }

        private double getNormalizingDivisor() {
            return normalizingDivisor;
        }

        /**
         * Missing header, wrong magic line, conflicting genders and any species, build or
         * bin-width mismatch are fatal. A binnable-regions mismatch is only logged and returned as
         * a warning.
         */
        private EnumSet<Warning> readAndCheckHeader(MsBamConfig master) throws IOException {
            EnumSet<Warning> warnings = EnumSet.noneOf(Warning.class);

            // Read the config header lines
            final ArrayList<String> headerLines = MsBamFileUtil.headerLinesFromInputStream(in);
            if (headerLines.isEmpty()) {
                throw new MsBamCompletionException(
                        MSG_PREFIX + "missing config header (" + rawDepthFile + ")"
                );
            }

            // Raw depth files have a specific magic header line first
            final String magicHeaderLine = headerLines.get(0);
            if (!magicHeaderLine.equals(MsBamRawDepthTree.MAGIC_HEADER_LINE)) {
                String msg = new StringBuilder(MSG_PREFIX)
                        .append("unexpected magic header line '")
                        .append(magicHeaderLine)
                        .append(" != ")
                        .append(MsBamRawDepthTree.MAGIC_HEADER_LINE)
                        .append(" (")
                        .append(rawDepthFile)
                        .append(")")
                        .toString();
                throw new MsBamCompletionException(msg);
            }

            final EnumSet<MsBamGender> genders = MsBamGender.fromHeaderLines(headerLines);
            // Several distinct Gender values throw. None leaves the BOTH default in place.
            if (genders.size() > 1) {
                String msg = "Conflicting \"Gender\" lines in "
                        + "raw depth header: " + rawDepthFile;
                throw new MsBamCompletionException(msg);
            } else if (!genders.isEmpty()) {
                this.gender = genders.iterator().next();
            }

            final MsBamConfig header = MsBamConfig.fromLines(headerLines);

            final String headerSpecies = header.getGenomeSpecies();
            final String masterSpecies = master.getGenomeSpecies();
            if (!headerSpecies.equals(masterSpecies)) {
                String msg = MSG_PREFIX + "config genome species mismatch: "
                        + headerSpecies + " != " + masterSpecies + " (" + rawDepthFile + ")";
                throw new MsBamCompletionException(msg);
            }

            final String headerBuild = header.getGenomeBuild();
            final String masterBuild = master.getGenomeBuild();
            if (!headerBuild.equals(masterBuild)) {
                String msg = MSG_PREFIX + "config genome build mismatch: "
                        + headerBuild + " != " + masterBuild + " (" + rawDepthFile + ")";
                throw new MsBamCompletionException(msg);
            }

            final int headerBinWidth = header.getMinimumBinWidth();
            final int masterBinWidth = master.getMinimumBinWidth();
            if (headerBinWidth != masterBinWidth) {
                String msg = MSG_PREFIX + "config minimum bin-width mismatch: "
                        + headerBinWidth + " != " + masterBinWidth + " (" + rawDepthFile + ")";
                throw new MsBamCompletionException(msg);
            }

            final Path headerBinRegions = header.getBinnableRegionsFile();
            final Path masterBinRegions = master.getBinnableRegionsFile();
            // Path.equals compares the paths as written without touching the file system, so two
            // spellings of the same file count as a mismatch.
            if (!headerBinRegions.equals(masterBinRegions)) {
                String msg = MSG_PREFIX + "config binnable-regions filename mismatch: "
                        + headerBinRegions + " != " + masterBinRegions + " (" + rawDepthFile + ")";
                LOGGER.log(Level.INFO, msg);
                warnings.add(Warning.BINNABLE_REGIONS_FILENAME);
            }

            return warnings;
        }

        private long readTotalNucleotides() {
            try {
                // DataInputStream reads eight big-endian bytes. A short file raises EOFException,
                // which the catch below turns into a format error.
                final long totalNucleotides = in.readLong();
                if (totalNucleotides < 0) {
                    String msg = MSG_PREFIX + "totalNucleotides < 0: wrong file format? ("
                            + rawDepthFile + ")";
                    throw new MsBamCompletionException(msg);
                }
                return totalNucleotides;
            } catch (IOException e) {
                String msg = MSG_PREFIX + "unable to read totalNucleotides: wrong file format? ("
                        + rawDepthFile + ")";
                throw new MsBamCompletionException(msg);
            }
        }

        private void close() throws IOException {
            in.close();
        }

        // Reads the next sequential RawBin entry from the input file (and stores it in nextRawBin)
        private void readNextRawBin() {
            // Callers refill only when the lookahead is empty and the end has not been reached, so
            // either state here means a call out of order.
            if (nextRawBin != null) throw new IllegalStateException("readNextRawBin: nextRawBin != null");
            if (haveReadToEndOfFile) throw new IllegalStateException("readNextRawBin: haveReadToEndOfFile == true");

            try {
                // A chromosome record starts only once the previous one's bins are used up; a
                // record with zero bins is passed over to the next one.
                while (remainingBinsForChrom == 0 && !haveReadToEndOfFile) {
                    if (in.available() == 0) haveReadToEndOfFile = true;
                    else {
                        // For example, the ints 3, 4, 100, 7, 200, 9 form chromosome 3 with two
                        // bins, (100, 7) and (200, 9).
                        currentChromIndex = in.readInt();
                        // The stored length counts ints; each bin is a start/count pair
                        remainingBinsForChrom = in.readInt() / 2;
                    }
                }
                // Skipped at end of file; then nextRawBin stays null.
                if (remainingBinsForChrom > 0) {
                    int binStart = in.readInt();
                    int binCount = in.readInt();
                    nextRawBin = new RawBin(currentChromIndex, binStart, binCount);
                    remainingBinsForChrom--;
                }
            } catch (IOException e) {
                String msg = MSG_PREFIX + "expecting to read more data from raw depth file ("
                        + e.getMessage() + "): wrong file format? (" + rawDepthFile + ")";
                // Data ending partway through a record surfaces here as a completion error naming
                // the file.
                throw new MsBamCompletionException(msg);
            }
        }

        // Expects sequential reads through the file.  It will terminate if it needs to skip.
        int readCount(int chrom, int start) {
            // Refills the lookahead only when it is empty; once the end is reached, every later
            // request returns zero.
            if (nextRawBin == null && !haveReadToEndOfFile) readNextRawBin();

            int count;
            if (nextRawBin == null) {
                count = 0;
            } else if (chrom > nextRawBin.chrom) {
                String msg = MSG_PREFIX + "request to skip raw bins (chromosome: "
                        + chrom + " > " + nextRawBin.chrom + "): binnable-regions "
                        + "or bin-width mismatch? (" + rawDepthFile + ")";
                throw new MsBamCompletionException(msg);
            } else if (chrom < nextRawBin.chrom) {
                // The file stores no bin for this position, so the count is zero and the lookahead
                // is kept. With lookahead (2, 500, 9), a request for (2, 400) returns 0, then (2,
                // 500) returns 9.
                count = 0;
            } else if (start > nextRawBin.start) {
                String msg = MSG_PREFIX + "request to skip raw bins (start: "
                        + start + " > " + nextRawBin.start + "): binnable-regions "
                        + "or bin-width mismatch? (" + rawDepthFile + ")";
                throw new MsBamCompletionException(msg);
            } else if (start < nextRawBin.start) {
                count = 0;
            } else {
                count = nextRawBin.count;
                // Clearing the lookahead makes the next call read the following entry.
                nextRawBin = null;
            }

            return count;
        }
    }
}
