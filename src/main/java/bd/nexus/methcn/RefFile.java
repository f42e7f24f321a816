package bd.nexus.methcn;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Methylation CN Reference file constants and logic.
 */
class RefFile {

    /** @return {@code text} if it already ends with {@code .mrf}, {@code text} suffixed with {@code .mrf} otherwise */
    static String ensureFileExtension(String text) {
        // Exact, case-sensitive check: "ref.MRF" becomes "ref.MRF.mrf".
        if (!text.endsWith('.' + EXTENSION)) {
            text += '.' + EXTENSION;
        }
        return text;
    }

    /** File extension (without the dot). */
    static final String EXTENSION = "mrf";

    /** Current {@link RefFileFormat file format} of outgoing files. */
    static final RefFileFormat CURRENT_FILE_FORMAT = RefFileFormat.VERSION_1_0;

    /** Charset used for {@link String} values written within the header of the file. */
    static final Charset HEADER_CHARSET = StandardCharsets.UTF_8;

    /** Character string in <em>*.mrf</em> file that separates text from binary data. */
    static final String BEGIN_BINARY_DATA = "BeginBinaryDataForMethCnRefAfterThisText";

    /** Date format used in the file header. */
    static final DateFormat HEADER_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

}
