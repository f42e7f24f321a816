/*
 * Pairs each sex-chromosome variant with the gender it belongs to and a short abbreviation.
 * fromAbbreviation maps an abbreviation back to its constant. Fixed sets and lists group the X
 * variants and the Y variant for membership tests or ordered iteration.
 */
package bd.nexus.msbam;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An enum indicating the sex chromosomes.
 */
@AllArgsConstructor
@Getter
enum MsBamGenderedChrom {
    FEMALE_X(MsBamGender.FEMALE, "F_X"),
    MALE_X(MsBamGender.MALE, "M_X"),
    MALE_Y(MsBamGender.MALE, "M_Y");

    private final MsBamGender gender;
    private final String abbreviation;

    /**
     * Scans every constant instead of stopping at the first match, so that a repeated abbreviation
     * raises IllegalStateException. No match, including a null argument, raises
     * MsBamCompletionException.
     */
    static MsBamGenderedChrom fromAbbreviation(String abbreviation) {
        MsBamGenderedChrom genderedChrom = null;
        for (MsBamGenderedChrom query : MsBamGenderedChrom.values()) {
            if (query.abbreviation.equals(abbreviation)) {
                if (genderedChrom != null) {
                    throw new IllegalStateException(
                            "Duplicate abbreviations");
                }
                genderedChrom = query;
            }
        }
        if (genderedChrom == null) {
            String msg = "Unable to match abbreviation"
                    + " (" + abbreviation + ") to gendered chromosome";
            throw new MsBamCompletionException(msg);
        }
        return genderedChrom;
    }

    static final EnumSet<MsBamGenderedChrom> ALL_X_SET =
            EnumSet.of(FEMALE_X, MALE_X);
    static final EnumSet<MsBamGenderedChrom> ALL_Y_SET =
            EnumSet.of(MsBamGenderedChrom.MALE_Y);

    /**
     * The lists keep a fixed order, FEMALE_X before MALE_X, which the sets do not promise for
     * indexing. Arrays.asList gives a fixed-size list and singletonList an immutable one.
     */
    static final List<MsBamGenderedChrom> ALL_X_LIST =
            Arrays.asList(FEMALE_X, MALE_X);
    static final List<MsBamGenderedChrom> ALL_Y_LIST =
            Collections.singletonList(MsBamGenderedChrom.MALE_Y);

}
