package bd.nexus.methcn;

import java.nio.file.Path;
import java.util.List;

import lombok.Value;

/**
 * An input Final Report file with the samples selected from it, in reference sample order.
 */
@Value
public class RefInputFile {

    /** Final Report file. */
    Path path;

    /** {@link List} of samples selected from the file. */
    List<RefInputSample> samples;

}
