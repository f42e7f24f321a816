/*
 * Holds every probe locus keyed by target ID, kept in the order loci were first inserted, together
 * with the number of sample slots in each locus's intensity array.
 */
package bd.nexus.methcn;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Container for the raw probe-locus data loaded from sample Final Reports.
 */
class RefProbeLoci
{
    private final int inputSampleCount;
    private final LinkedHashMap<String, RefProbeLocus> probeLociById;

    RefProbeLoci(int inputSampleCount, LinkedHashMap<String, RefProbeLocus> probeLociById)
    {
        this.inputSampleCount = inputSampleCount;
        this.probeLociById = probeLociById;
    }

    int getInputSampleCount()
    {
        return inputSampleCount;
    }

    /**
     * Returns the map's live values view rather than a copy, so iteration follows first-insertion
     * order and reflects later changes to the map.
     */
    Collection<RefProbeLocus> asCollection()
    {
        return probeLociById.values();
    }

    Set<Map.Entry<String, RefProbeLocus>> asMapEntries()
    {
        return probeLociById.entrySet();
    }
}
