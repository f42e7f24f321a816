package bd.nexus.methcn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

/**
 * Reference job configuration.
 */
@Value
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class RefConfig {

    /** Output reference file. */
    Path referenceOutputFile;

    /** Species {@link String} of the genome (e.g. {@code Homo sapiens}). */
    String genomeSpecies;

    /** Genome build {@link String} (e.g. {@code GRCh38}). */
    String genomeBuild;

    /** {@link List} of input sample files considered. */
    List<RefInputFile> inputFiles;

    /**
     * Validates configuration.
     *
     * @return {@link Optional#empty()} in the case of no issue found, or {@link Optional#of(Object)}
     *     {@link String} explanation as to why configuration is invalid
     */
    Optional<String> validate() {
        // Only input file existence is checked; the output file, species and build are not
        // validated.
        String reasonInvalid = null;
        for (RefInputFile inputFile : inputFiles) {
            if (!Files.exists(inputFile.getPath())) {
                // When several files are missing, the last one overwrites earlier messages, so
                // only it is reported.
                reasonInvalid = "Sample input file (" + inputFile.getPath() + ") does not exist.";
            }
        }
        return Optional.ofNullable(reasonInvalid);
    }

}
