/*
 * Parses a reference file in three stages over the same stream: readFileFormat consumes the magic
 * first line, readHeader or readHeaderText consume the JSON header up to the binary-data
 * separator, and readProbes decodes the binary header and the columns. Each stage starts where the
 * previous one stopped, so callers must run them in that order on one stream. readProbes checks
 * the stored versions against the format found in the first line and builds one probe per stored
 * record, filling its fields column by column.
 */
package bd.nexus.methcn;

import bd.nexus.common.RefCompletionException;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RefFileReader {
    /**
     * Cap on bytes scanned for the first line; a longer line with no whitespace ends the loop and
     * is reported as missing format information.
     */
    private static final int MAX_FORMAT_LINE_LEN = 64;
    private static final int ESTIMATED_HEADER_LENGTH = 1024;

    public RefFileFormat readFileFormat(InputStream in) throws IOException {
        String fileFormatLine = null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(MAX_FORMAT_LINE_LEN);
        int b;
        // Reads byte by byte so nothing past the terminating whitespace is consumed; for input
        // starting with MethCnRef-1.0 and a newline, 13 bytes are collected and the newline ends
        // the scan, leaving the stream at the JSON header.
        while ((bytes.size() < MAX_FORMAT_LINE_LEN) && (b = in.read()) != -1) {
            if (Character.isWhitespace(b)) {
                fileFormatLine = bytes.toString(StandardCharsets.US_ASCII.name());
                break;
            } else {
                bytes.write(b);
            }
        }
        // Reached when the stream ends or the cap is hit before any whitespace byte.
        if (fileFormatLine == null) {
            String msg = "Unable to find reference file format information at start of file";
            throw new RefCompletionException(msg);
        }
        RefFileFormat fileFormat = RefFileFormat.fromHeaderLine(fileFormatLine);
        if (fileFormat == null) {
            String msg = "Unrecognized methylation CN reference file format (" + fileFormatLine + ')';
            throw new RefCompletionException(msg);
        } else {
            return fileFormat;
        }
    }

    RefHeader readHeader(InputStream in, RefFileFormat fileFormat) throws IOException {
        String headerText = readHeaderText(in, fileFormat);
        return this.readHeader(headerText, fileFormat);
    }

    public RefHeader readHeader(String headerText, RefFileFormat fileFormat) throws IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.setDateFormat(fileFormat.getHeaderDateFormat());
        RefHeader refHeader = objectMapper.readValue(headerText, RefHeader.class);
        // The format's migration step runs on every parsed header; for VERSION_1_0 it returns the
        // header unchanged.
        return fileFormat.applyMigrations(refHeader);
    }

    public String readHeaderText(InputStream in, RefFileFormat fileFormat) throws IOException {
        byte[] headerBytes = readHeaderBytes(in, fileFormat);
        return new String(headerBytes, fileFormat.getHeaderCharset());
    }

    /**
     * Collects bytes until the format's separator has just been read, then drops the separator so
     * only header text remains; if the stream ends first, all bytes read are returned. Reading one
     * byte at a time leaves the stream positioned on the first binary byte.
     */
    private byte[] readHeaderBytes(InputStream in, RefFileFormat fileFormat) throws IOException {
        byte[] beginBinaryDataBytes = fileFormat.getBeginBinaryDataBytes();
        BytePatternFinder beginBinaryDataFinder = new BytePatternFinder(beginBinaryDataBytes);
        byte[] headerBytes;
        ByteArrayOutputStream bytesBuffer = new ByteArrayOutputStream(ESTIMATED_HEADER_LENGTH);
        while (true) {
            int b = in.read();
            if (b == -1) {
                headerBytes = bytesBuffer.toByteArray();
                break;
            }
            bytesBuffer.write(b);
            if (beginBinaryDataFinder.isMatchAt(b)) {
                headerBytes = bytesBuffer.toByteArray();
                int nHeaderBytes = headerBytes.length - beginBinaryDataBytes.length;
                headerBytes = Arrays.copyOf(headerBytes, nHeaderBytes);
                break;
            }
        }
        return headerBytes;
    }

    /**
     * The buffer may read ahead from in, so other code should not read the stream after this call.
     */
    List<RefFileProbe> readProbes(InputStream in, RefFileFormat fileFormat) throws IOException {
        DataInput dataIn = new DataInputStream(new BufferedInputStream(in));
        int majorVersion = dataIn.readInt();
        int minorVersion = dataIn.readInt();
        int probeCount = dataIn.readInt();
        int columnCount = dataIn.readInt();
        ArrayList<RefFileColumn> columns = new ArrayList<>(columnCount);
        Map<Integer, RefFileColumn> allColumnsByIdNumber = RefFileColumn.columnsByIdNumber();
        for (int columnIndex = 0; columnIndex < columnCount; ++columnIndex) {
            int columnIdNumber = dataIn.readInt();
            RefFileColumn column = allColumnsByIdNumber.get(columnIdNumber);
            if (column == null) {
                throw new RefCompletionException("Unrecognized file column ID number (" + columnIdNumber + ')');
            }
            columns.add(column);
        }
        if (majorVersion != fileFormat.getMajorVersion()) {
            String msg = "Major version mismatch (" + majorVersion + " != " +
                    fileFormat.getMajorVersion() + ')';
            throw new RefCompletionException(msg);
        }
        if (minorVersion != fileFormat.getMinorVersion()) {
            String msg = "Minor version mismatch (" + minorVersion + " != " +
                    fileFormat.getMinorVersion() + ')';
            throw new RefCompletionException(msg);
        }
        List<RefFileProbe> probes = Stream.generate(RefFileProbe::new).
                limit(probeCount).
                collect(Collectors.toList());
        RefFileColumnReader columnReader = new RefFileColumnReader(dataIn, probes);
        for (RefFileColumn column : columns) {
            column.read(columnReader);
        }
        return probes;
    }
}
