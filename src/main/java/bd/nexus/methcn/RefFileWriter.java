/*
 * Serializes configuration, statistics and probes into a reference file in the current format. The
 * output is the magic line, an indented JSON header, the binary-data separator, then a binary
 * header of versions, probe count and column IDs, followed by each column's values for every
 * probe. Columns are written in the enum's declaration order, and the binary header lists the same
 * IDs in that order so the reader can match them.
 */
package bd.nexus.methcn;

import bd.nexus.common.RefCompletionException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.BufferedOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

class RefFileWriter {
    /**
     * All four column constants, used for both the ID list and the data so the two stay in the
     * same order.
     */
    private final RefFileColumn[] COLUMNS = RefFileColumn.values();

    void write(RefConfig config, RefStats stats, List<RefFileProbe> probes) {
        this.write(config, stats, probes, config.getReferenceOutputFile());
    }

    /**
     * Opening the file with default options creates or truncates it; any IOException is rethrown
     * as RefCompletionException carrying only its message.
     */
    private void write(RefConfig config, RefStats stats, List<RefFileProbe> probes, Path outFile) {
        try (OutputStream out = Files.newOutputStream(outFile)) {
            this.write(config, stats, probes, out);
        } catch (IOException e) {
            throw new RefCompletionException("Unable to write out reference to file: " +
                    e.getMessage());
        }
    }

    void write(RefConfig config, RefStats stats, List<RefFileProbe> probes, OutputStream out)
            throws IOException {
        DataOutputStream dataOut = new DataOutputStream(new BufferedOutputStream(out));
        RefFileFormat fileFormat = RefFile.CURRENT_FILE_FORMAT;
        this.writeTextHeader(dataOut, fileFormat, config, stats);
        this.writeBinaryHeader(dataOut, fileFormat, probes.size());
        RefFileColumnWriter columnWriter = new RefFileColumnWriter(dataOut, probes);
        for (RefFileColumn column : COLUMNS) {
            column.write(columnWriter);
        }
        // Flushes the buffer so all bytes reach out; out itself is not closed here and stays with
        // the caller.
        dataOut.flush();
    }

    private void writeTextHeader(DataOutput dataOut,
            RefFileFormat fileFormat,
            RefConfig config,
            RefStats stats) throws IOException {
        RefHeader refHeader = RefHeader.builder().
                productVersion(RefAppInfo.PRODUCT_VERSION).
                buildNumber(RefAppInfo.getInstance().getBuildNumber()).
                creationDate(new Date()).
                config(config).
                stats(stats).
                build();
        ObjectMapper objectMapper = new ObjectMapper().
                enable(SerializationFeature.INDENT_OUTPUT);
        objectMapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd"));
        String jsonText;
        try {
            jsonText = objectMapper.writeValueAsString(refHeader);
        } catch (JsonProcessingException e) {
            String msg = "Unable to serialize reference file header as JSON: " +
                    e.getMessage();
            throw new RefCompletionException(msg);
        }
        byte[] beginBinaryDataBytes = fileFormat.getBeginBinaryDataBytes();
        String beginBinaryDataText = new String(beginBinaryDataBytes,
                StandardCharsets.US_ASCII);
        // Refuses a header whose JSON contains the separator text, since the reader ends the
        // header at the first separator and would split the JSON there.
        if (jsonText.contains(beginBinaryDataText)) {
            String msg = "Reference file header has binary data separator (" +
                    beginBinaryDataText + ')';
            throw new RefCompletionException(msg);
        }
        // The newline after the magic line is the whitespace that ends readFileFormat's scan on
        // the reading side.
        String headerText = fileFormat.getMagicHeaderLine() + '\n' +
                jsonText + '\n' +
                beginBinaryDataText;
        dataOut.write(headerText.getBytes(fileFormat.getHeaderCharset()));
    }

    /**
     * Writes 16 bytes of fixed fields, then 4 bytes per column ID; with four columns that is 32
     * bytes, and this order must match the reads in readProbes.
     */
    private void writeBinaryHeader(DataOutput dataOut, RefFileFormat fileFormat, int probeCount)
            throws IOException {
        dataOut.writeInt(fileFormat.getMajorVersion());
        dataOut.writeInt(fileFormat.getMinorVersion());
        dataOut.writeInt(probeCount);
        dataOut.writeInt(COLUMNS.length);
        for (RefFileColumn column : COLUMNS) {
            dataOut.writeInt(column.getIdNumber());
        }
    }
}
