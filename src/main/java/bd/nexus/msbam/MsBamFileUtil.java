package bd.nexus.msbam;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.samtools.SAMSequenceRecord;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MsBamFileUtil {
    private static final Charset CHARSET = StandardCharsets.UTF_8;
    private static final Pattern LINE_SEPARATOR = Pattern.compile("\n");
    private static final int BUFFER_ALLOC = 1024;

    // Chromosome names without the "chr" prefix:
    private static final Pattern BARE_CHROMOSOME_NAME = Pattern.compile("\\d+|X|Y|M|MT");

    /**
     * If the given file name ends with one of the allowed suffixes, that suffix will be
     * stripped. Otherwise, an exception is thrown.
     *
     * @param path            the file path or file name
     * @param allowedSuffixes a set of acceptable suffixes (e.g. ".sam")
     * @return given file name minus the suffix
     * @throws MsBamCompletionException if the file does not end with an expected suffix
     */
    static String extractBasename(Path path, String... allowedSuffixes) {
        String fileName = path.getFileName().toString();
        String basename = null;
        for (String suffix : allowedSuffixes) {
            // The first matching suffix in argument order wins. List longer suffixes before any
            // shorter suffix they end with.
            if (fileName.endsWith(suffix)) {
                basename = fileName.substring(0, fileName.length() - suffix.length());
                break;
            }
        }
        if (basename == null) {
            String joinedSuffixes = String.join(" ", allowedSuffixes);
            String msg = "Missing expected suffixes (" + joinedSuffixes + "): " + path;
            throw new MsBamCompletionException(msg);
        }
        return basename;
    }

    /**
     * Prefix a bare chromosome name (digits, X, Y, M or MT) with "chr"; any other name is
     * returned unchanged.
     *
     * @param name a chromosome name that may be in "1", "X", "M", or "chr3" form
     * @return the "chr"-prefixed chromosome name, if it appeared to be a bare chromosome name
     */
    static String addChrPrefixIfMissing(String name) {
        Matcher m = BARE_CHROMOSOME_NAME.matcher(name);
        if (m.matches()) {
            name = "chr" + name;
        }
        return name;
    }

    /**
     * Names in this form that the organism lacks are reported as warnings. Other unknown names are
     * only printed to standard output.
     */
    private static final Pattern STANDARD_CHROMOSOME = Pattern.compile("chr(?:\\d+|X|Y|M|MT)");

    /**
     * Map the sequence names (chromosome names) in the BAM file header to local data. Return a
     * list whose i'th entry is the local data for the record in the BAM file with
     * <i>refIndex = i</i>, or null if the map has no data for that sequence. Unmatched or
     * differently sized chromosomes are reported as warnings.
     *
     * @param readStats     collector for warnings
     * @param bamPath       path to BAM/CRAM file
     * @param organism      organism (such as Human) with a reference genome
     * @param samFileHeader BAM file header
     * @param localDataMap  mapping of "chr"-prefixed chromosome names to local data
     * @param <T>           the type of data returned for each chromosome
     * @return the local data for each reference sequence index
     */
    static <T> ArrayList<T> setupBamToLocalChromosomeMapping(MsBamReadStats readStats, Path bamPath,
            MsBamOrganism organism, SAMFileHeader samFileHeader, HashMap<String, T> localDataMap) {
        SAMSequenceDictionary refSeqs = samFileHeader.getSequenceDictionary();

        ArrayList<T> refIndexToLocalData = new ArrayList<>(refSeqs.size());

        ArrayList<String> unmatchedStandardChromosomes = new ArrayList<>();
        ArrayList<String> unmatchedReferenceSequences = new ArrayList<>();
        ArrayList<String> tooShortChromosomes = new ArrayList<>();
        ArrayList<String> tooLongChromosomes = new ArrayList<>();
        for (SAMSequenceRecord refSeq : refSeqs.getSequences()) {
            // Bare names such as "7" are normalised to "chr7", matching the keys of localDataMap.
            String refName = MsBamFileUtil.addChrPrefixIfMissing(refSeq.getSequenceName());
            T localData = localDataMap.get(refName);
            // If the map has data only under "chrM", a header name of "MT" or "chrMT" is renamed
            // to chrM. The renamed form is also used for the organism lookup.
            if (localData == null && refName.equals("chrMT")) {
                // Fall back to the chrM name for the mitochondrial chromosome
                refName = "chrM";
                localData = localDataMap.get(refName);
            }
            MsBamChromosome chromosome = organism.getChromosome(refName);
            // Local data for a chromosome the organism's build does not know means the map and the
            // build disagree. That is treated as a program error, not a warning.
            if (chromosome == null) {
                if (localData != null) {
                    throw new IllegalStateException(
                            "Chromosome '" + refName + "' in BAM file not found in build "
                                    + organism.build());
                }
                (STANDARD_CHROMOSOME.matcher(refName).matches()
                        ? unmatchedStandardChromosomes
                        : unmatchedReferenceSequences).add(refName);
            } else {
                int refSeqLen = refSeq.getSequenceLength();
                if (chromosome.size != refSeqLen) {
                    (refSeqLen < chromosome.size
                            ? tooShortChromosomes
                            : tooLongChromosomes).add(refName);
                }
            }
            // One entry is added per header record, including nulls, so list index i always equals
            // refIndex i.
            refIndexToLocalData.add(localData);
        }
        if (!unmatchedStandardChromosomes.isEmpty()) {
            readStats.warn(MsBamReadStats.Warning.UNMATCHED_CHROMOSOMES, bamPath, unmatchedStandardChromosomes);
        }
        if (!tooShortChromosomes.isEmpty()) {
            readStats.warn(MsBamReadStats.Warning.SHORT_CHROMOSOMES, bamPath, tooShortChromosomes);
        }
        if (!tooLongChromosomes.isEmpty()) {
            readStats.warn(MsBamReadStats.Warning.LONG_CHROMOSOMES, bamPath, tooLongChromosomes);
        }
        if (!unmatchedReferenceSequences.isEmpty()) {
            // Just log to standard output:
            System.out.println(MsBamReadStats.Warning.UNMATCHED_REFERENCE.message(bamPath, unmatchedReferenceSequences));
        }

        return refIndexToLocalData;
    }

    /**
     * Convert the given header lines into a byte buffer.
     * Each line will be followed by a newline character; the buffer will be null-terminated.
     *
     * @param lines header lines
     * @return the lines as a byte buffer, suitable for writing
     * @throws MsBamCompletionException if a line contains a null character
     */
    static ByteBuffer headerLinesToByteBuffer(ArrayList<String> lines) {
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            // A NUL inside a line would end the header early when read back, since NUL is the
            // terminator.
            for (char c : line.toCharArray()) {
                if (c == '\0') {
                    throw new MsBamCompletionException("Null character not allowed in config header");
                }
            }
            sb.append(line);
            sb.append('\n');
        }
        // Each line is followed by '\n', then a final NUL. For example, ["a","b"] becomes the
        // bytes a \n b \n 0.
        sb.append('\0');
        byte[] bytes = sb.toString().getBytes(CHARSET);
        return ByteBuffer.wrap(bytes);
    }

    /**
     * Interpret the given byte buffer up to the null character as a series of UTF-8 header lines
     * that end with newline characters. An exception will be thrown if the buffer contains no null
     * character for termination of the header lines.
     *
     * @param byteBuffer on input, the buffer position should point to the beginning of the header;
     *                   on output, its position points just past the header null terminator
     * @return a list containing each line of the header
     * @throws MsBamCompletionException if no null character was encountered before the end of the
     * input buffer
     */
    static ArrayList<String> headerLinesFromByteBuffer(ByteBuffer byteBuffer) {
        // Copies bytes until the NUL, growing the array in 1024-byte steps. The buffer's position
        // is left just past the NUL.
        byte[] bytes = new byte[BUFFER_ALLOC];
        int nBytes = 0;
        while (true) {
            if (!byteBuffer.hasRemaining()) {
                throw new MsBamCompletionException("Unable to find null terminator of header lines");
            }
            byte b = byteBuffer.get();
            if (b == 0) {
                String header = new String(bytes, 0, nBytes, CHARSET);
                // split drops trailing empty strings, so the final '\n' adds no empty last line. A
                // header that is only a NUL gives a list with one empty string.
                String[] headerLines = LINE_SEPARATOR.split(header);
                return new ArrayList<>(Arrays.asList(headerLines));
            }
            if (nBytes >= bytes.length) {
                bytes = Arrays.copyOf(bytes, nBytes + BUFFER_ALLOC);
            }
            bytes[nBytes++] = b;
        }
    }

    /**
     * Read several lines of text from {@code in}. A line is a bunch of text terminated by a newline
     * character (ASCII byte 10), at the end of which a null byte (ASCII byte 0) should be found.
     * Return the lines as a list of strings.
     *
     * @param in data input stream with one or more newlines and a terminating null byte
     * @return the lines in the input stream
     * @throws IOException unexpected problem accessing the input stream
     * @throws MsBamCompletionException if the input stream does not contain a null byte
     */
    static ArrayList<String> headerLinesFromInputStream(InputStream in) throws IOException {
        // Reads one byte at a time so nothing past the NUL is consumed. The stream is left
        // positioned at the data that follows the header.
        byte[] bytes = new byte[BUFFER_ALLOC];
        int nBytes = 0;
        while (true) {
            int b = in.read();
            if (b == -1) {
                throw new MsBamCompletionException(
                        "Unable to find null terminator of header lines");
            }
            if (b == 0) {
                String header = new String(bytes, 0, nBytes, CHARSET);
                String[] headerLines = LINE_SEPARATOR.split(header);
                return new ArrayList<>(Arrays.asList(headerLines));
            }
            if (nBytes >= bytes.length) {
                bytes = Arrays.copyOf(bytes, nBytes + BUFFER_ALLOC);
            }
            bytes[nBytes++] = (byte) b;
        }
    }

    /**
     * Read several lines of text from the specified file. A line is a bunch of text terminated by a
     * newline character (ASCII byte 10), at the end of which a null byte (ASCII byte 0) should be
     * found. Return the lines as a list of strings.
     *
     * @param filePath path to a file with one or more newlines and a terminating null byte
     * @return the lines in the file
     * @throws IOException unexpected problem accessing the file
     * @throws MsBamCompletionException if the file does not contain a null byte
     */
    public static ArrayList<String> headerLinesFromFile(Path filePath) throws IOException {
        // The buffered stream reads ahead, so only the returned header lines are usable. The file
        // is closed on return.
        try (BufferedInputStream in = new BufferedInputStream(Files.newInputStream(filePath))) {
            return headerLinesFromInputStream(in);
        }
    }

    /**
     * Round-trip check: writes two header lines to the named file, maps it back, and prints the
     * lines. It exits with 2 for a completion error and 3 for any other error.
     */
    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("Usage: $ java MdBamFileUtil test.bin");
            System.exit(1);
        }
        try {
            Path testFile = Paths.get(args[0]);
            ArrayList<String> headerLines = new ArrayList<>();
            headerLines.add("#MdBam-RawDepth-0.0");
            headerLines.add("organism=Human");
            try (FileOutputStream fos = new FileOutputStream(testFile.toFile());
                  FileChannel outChannel = fos.getChannel()) {
                ByteBuffer byteBuffer = headerLinesToByteBuffer(headerLines);
                outChannel.write(byteBuffer);
            }
            try (FileInputStream fis = new FileInputStream(testFile.toFile());
                 FileChannel inChannel = fis.getChannel()) {
                long fileSize = inChannel.size();
                // FileChannel.map cannot map more than Integer.MAX_VALUE bytes.
                if (fileSize > Integer.MAX_VALUE) {
                    throw new MsBamCompletionException(
                            "File is too large to map (" + fileSize + "): " + testFile);
                }
                ByteBuffer byteBuffer = inChannel.map(
                        FileChannel.MapMode.READ_ONLY, 0, fileSize);
                headerLines = headerLinesFromByteBuffer(byteBuffer);
                for (String line : headerLines) {
                    System.out.println(line);
                }
            }
        } catch (MsBamCompletionException e) {
            System.err.println(e.getMessage());
            System.exit(2);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(3);
        }
    }
}
