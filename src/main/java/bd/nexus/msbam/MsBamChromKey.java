/*
 * Turns a chromosome identity (a sub-reference index, a name and an optional gendered-chromosome
 * value) into tab-separated KEY=value text encoded as UTF-8, and parses such bytes back. For
 * example, a default key for "chr1" encodes as "CHR=chr1", and the REF and SEX pairs are added
 * only when they are set. Parsing rejects malformed pairs, duplicate keys and a missing CHR pair,
 * but ignores keys it does not know.
 */
package bd.nexus.msbam;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import lombok.Value;

@Value
class MsBamChromKey {
    
    private static final String PAIR_SEPARATOR    = "\t";
    private static final String KEY_VALUE_SEPARATOR = "=";
    private static final String SUB_REF_KEY       = "REF";
    private static final String CHROM_NAME_KEY    = "CHR";
    private static final String GENDERED_CHROM_KEY = "SEX";

    private static final Charset CHARSET = StandardCharsets.UTF_8;

    /**
     * Zero means no sub-reference. The package constructors always set zero, so only parsed text
     * with a REF pair gives another value.
     */
    int                 subRefIndex;
    String              chromName;
    MsBamGenderedChrom  genderedChrom;

    MsBamChromKey(String chromName) {
        this(0, chromName, null);
    }

    MsBamChromKey(String chromName, MsBamGenderedChrom genderedChrom) {
        this(0, chromName, genderedChrom);
    }

    private MsBamChromKey(int subRefIndex, String chromName, MsBamGenderedChrom genderedChrom) {
        this.subRefIndex   = subRefIndex;
        this.chromName     = chromName;
        this.genderedChrom = genderedChrom;
    }

    byte[] asBytes() {
        return asText().getBytes(CHARSET);
    }

    private String asText() {
        var text = new StringBuilder();
        // A zero index writes no REF pair, and fromText reads a missing REF as zero, so both forms
        // round-trip.
        if (subRefIndex != 0) {
            text.append(SUB_REF_KEY);
            text.append(KEY_VALUE_SEPARATOR).append(subRefIndex).append(PAIR_SEPARATOR);
        }
        text.append(CHROM_NAME_KEY);
        text.append(KEY_VALUE_SEPARATOR).append(chromName);
        if (genderedChrom != null) {
            text.append(PAIR_SEPARATOR);
            text.append(GENDERED_CHROM_KEY);
            text.append(KEY_VALUE_SEPARATOR).append(genderedChrom.getAbbreviation());
        }
        return text.toString();
    }

    static MsBamChromKey fromBytes(byte[] chromKeyBytes) {
        var chromKeyText = new String(chromKeyBytes, CHARSET);
        return fromText(chromKeyText);
    }

    private static MsBamChromKey fromText(String text) {
        // Limit 0 drops trailing empty strings, so a trailing tab adds no pair. Empty text still
        // yields one empty pair, which fails below.
        var pairs = text.split(PAIR_SEPARATOR, 0);
        var valuesByKey = new HashMap<String,String>(pairs.length);
        for (var pair : pairs) {
            // A value containing "=", or an empty value as in "CHR=", gives a part count other
            // than 2 and is rejected.
            var keyValue = pair.split(KEY_VALUE_SEPARATOR);
            if (keyValue.length != 2) {
                var msg = "Expected chromosome key/value pair (" + pair + ")";
                throw new MsBamCompletionException(msg);
            }

            // put returns any earlier value, so a non-null result means the key appeared twice,
            // e.g. two CHR pairs.
            if (valuesByKey.put(keyValue[0], keyValue[1]) != null) {
                var msg = "Duplicate chromosome key (" + pair + ")";
                throw new MsBamCompletionException(msg);
            }
        }

        var subRefText       = valuesByKey.get(SUB_REF_KEY);
        var chromName        = valuesByKey.get(CHROM_NAME_KEY);
        var genderedChromText = valuesByKey.get(GENDERED_CHROM_KEY);

        int subRefIndex;
        try {
            subRefIndex = (subRefText == null) ? 0 : Integer.parseInt(subRefText);
        }
        catch (NumberFormatException e) {
            var msg = "Expected sub-reference index to be integer (" + subRefText + ")";
            throw new MsBamCompletionException(msg);
        }

        if (chromName == null) {
            var msg = "Chromosome key must include chromosome name (" + text + ")";
            throw new MsBamCompletionException(msg);
        }

        // A missing SEX pair leaves genderedChrom null, which asText then omits.
        MsBamGenderedChrom genderedChrom = (genderedChromText == null) ? null :
                MsBamGenderedChrom.fromAbbreviation(genderedChromText);

        return new MsBamChromKey(subRefIndex, chromName, genderedChrom);
    }
}
