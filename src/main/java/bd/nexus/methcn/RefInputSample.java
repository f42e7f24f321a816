package bd.nexus.methcn;

import lombok.Value;

/**
 * One sample selected from an input Final Report, by the name of its intensity column.
 */
@Value
public class RefInputSample {

    /** Sample name, i.e. the {@code <name>.Intensity} column header without its suffix. */
    String name;

}
