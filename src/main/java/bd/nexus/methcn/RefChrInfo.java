/*
 * Lists the 24 chromosomes (1 to 22, X and Y) with flags that sort each into autosome, X or Y, and
 * builds a lookup from chromosome label to constant, failing if two constants share a label.
 */
package bd.nexus.methcn;

import java.util.HashMap;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Chromosome under consideration.
 */
@Getter
@AllArgsConstructor
enum RefChrInfo {

    /**
     * Arguments map in order to name, isAutosome, isX and isY through the Lombok constructor;
     * exactly one flag is true for each constant.
     */
    CHR_1("1", true, false, false),
    CHR_2("2", true, false, false),
    CHR_3("3", true, false, false),
    CHR_4("4", true, false, false),
    CHR_5("5", true, false, false),
    CHR_6("6", true, false, false),
    CHR_7("7", true, false, false),
    CHR_8("8", true, false, false),
    CHR_9("9", true, false, false),
    CHR_10("10", true, false, false),
    CHR_11("11", true, false, false),
    CHR_12("12", true, false, false),
    CHR_13("13", true, false, false),
    CHR_14("14", true, false, false),
    CHR_15("15", true, false, false),
    CHR_16("16", true, false, false),
    CHR_17("17", true, false, false),
    CHR_18("18", true, false, false),
    CHR_19("19", true, false, false),
    CHR_20("20", true, false, false),
    CHR_21("21", true, false, false),
    CHR_22("22", true, false, false),
    CHR_X("X", false, true, false),
    CHR_Y("Y", false, false, true),
    ;

    /**
     * Label as written, e.g. "X" for CHR_X; it is the lookup key in createChrInfoByName, so it
     * must be unique across constants.
     */
    private final String name;

    /** Whether the chromosome is an autosome. */
    private final boolean isAutosome;

    /** Whether the chromosome is X. */
    private final boolean isX;

    /** Whether the chromosome is Y. */
    private final boolean isY;

    /** Creates a {@link HashMap} of {@link RefChrInfo}s by their {@link #getName()}s (inverse mapping). */
    static HashMap<String, RefChrInfo> createChrInfoByName() {
        HashMap<String, RefChrInfo> chrInfoByName = new HashMap<>(values().length);
        for (RefChrInfo chrInfo : values()) {
            // HashMap.put returns the earlier mapping, so a non-null result means a repeated name,
            // which would otherwise silently replace the earlier constant.
            if (chrInfoByName.put(chrInfo.getName(), chrInfo) != null) {
                throw new IllegalStateException("Duplicate ChrInfo.name (" + chrInfo.getName() + ')');
            }
        }
        // Each call returns a newly built map.
        return chrInfoByName;
    }

}
