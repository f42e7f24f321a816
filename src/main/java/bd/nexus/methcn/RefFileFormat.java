/*
 * Lists the known reference file formats with their version numbers and the magic first line that
 * identifies each. fromHeaderLine maps a first line to its format, and the other methods supply
 * the header date format, charset, separator bytes and header migration used in reading and
 * writing.
 */
package bd.nexus.methcn;

import java.nio.charset.Charset;
import java.text.DateFormat;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum RefFileFormat {
    VERSION_1_0(1, 0, "MethCnRef-1.0");

    private final int majorVersion;
    private final int minorVersion;
    private final String magicHeaderLine;

    /**
     * Exact, case-sensitive match; returns null when no format matches, including for a null line.
     */
    public static RefFileFormat fromHeaderLine(String headerLine) {
        RefFileFormat matchingFileFormat = null;
        for (RefFileFormat fileFormat : RefFileFormat.values()) {
            if (fileFormat.getMagicHeaderLine().equals(headerLine)) {
                matchingFileFormat = fileFormat;
                break;
            }
        }
        return matchingFileFormat;
    }

    RefHeader applyMigrations(RefHeader refHeader) {
        return refHeader;
    }

    DateFormat getHeaderDateFormat() {
        return RefFile.HEADER_DATE_FORMAT;
    }

    Charset getHeaderCharset() {
        return RefFile.HEADER_CHARSET;
    }

    byte[] getBeginBinaryDataBytes() {
        return RefFile.BEGIN_BINARY_DATA.getBytes(getHeaderCharset());
    }
}
