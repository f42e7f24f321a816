/*
 * Models a sample's gender as female, male or both, and converts it to and from header lines of
 * the form "Gender=<NAME>". toHeaderLine appends one such line, and fromHeaderLines reads every
 * matching line back into a set, failing with MsBamCompletionException on any name that is not a
 * constant.
 */
package bd.nexus.msbam;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import lombok.AllArgsConstructor;

/**
 * The three possible genders for a sample: female, male, or both.
 */
@AllArgsConstructor
enum MsBamGender {
    FEMALE("F"),
    MALE("M"),
    BOTH("B");

    private final String abbreviation;

// Gender is written to and read from header lines of the form "Gender=<NAME>".
    static final String HEADER_KEY = "Gender";
    private static final String HEADER_PREFIX = HEADER_KEY + "=";

    String getAbbreviation() {
        return abbreviation;
    }

    /**
     * Writes the constant's name (FEMALE), not its abbreviation (F), so fromHeaderLines can parse
     * it back with valueOf.
     */
    void toHeaderLine(ArrayList<String> headerLines) {
        StringBuilder line = new StringBuilder(HEADER_PREFIX);
        line.append(this.name());
        headerLines.add(line.toString());
    }


    /**
     * Lines without the prefix are ignored, and repeated values collapse into one set entry. No
     * matching lines give an empty set. valueOf is case-sensitive, so "Gender=female" fails.
     */
    static EnumSet<MsBamGender> fromHeaderLines(List<String> headerLines) {
        EnumSet<MsBamGender> genders = EnumSet.noneOf(MsBamGender.class);
        for (String headerLine : headerLines) {
            if (headerLine.startsWith(HEADER_PREFIX)) {
                int i = HEADER_PREFIX.length();
                String genderValue = headerLine.substring(i);
                try {
                    genders.add(MsBamGender.valueOf(genderValue));
                } catch (IllegalArgumentException e) {
                    String msg = "Unrecognized gender (" + genderValue + ")";
                    throw new MsBamCompletionException(msg);
                }
            }
        }
        return genders;
    }

}
