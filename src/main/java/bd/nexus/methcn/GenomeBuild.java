package bd.nexus.methcn;

import bd.nexus.common.RefCompletionException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Value;
import lombok.experimental.NonFinal;

/**
 * A genome build, consisting of a species (e.g. human) and a build name (e.g. GRCh38), along with its base
 * directory.
 */
@Value
@NonFinal
class GenomeBuild {

    /** Directory containing one subdirectory per species, each containing one subdirectory per genome build. */
    private static final Path ORGANISMS_DIRECTORY = Paths.get("storage/resources/Organisms");

    /** Base directory for genome build. */
    Path baseDir;

    /** Name of species (name of the species directory). */
    String speciesName;

    /** Name of genome build. */
    String buildName;

    /** String representation that is human interpretable in the GUI. */
    @Override
    public String toString() {
        // Shown in the GUI as, e.g., "GRCh38 (Homo sapiens)".
        return buildName + " (" + speciesName + ')';
    }

    /**
     * Every subdirectory two levels below the organisms directory counts as a build; plain files
     * are skipped at both levels. The order follows Files.list and is not sorted.
     */
    static GenomeBuild[] readAvailableBuilds() {
        ArrayList<GenomeBuild> genomeBuilds = new ArrayList<>();

        List<Path> speciesDirs = readSpeciesDirs();
        for (Path speciesDir : speciesDirs) {
            String speciesName = speciesDir.getFileName().toString();
            List<Path> buildDirs = readBuildDirs(speciesDir);
            for (Path buildDir : buildDirs) {
                String buildName = buildDir.getFileName().toString();
                GenomeBuild genomeBuild = new GenomeBuild(buildDir, speciesName, buildName);
                genomeBuilds.add(genomeBuild);
            }
        }

        return genomeBuilds.toArray(new GenomeBuild[0]);
    }

    private static List<Path> readSpeciesDirs() {
        // Resolved against the working directory, so results depend on where the program starts.
        try (Stream<Path> paths = Files.list(ORGANISMS_DIRECTORY)) {
            return paths.filter(path -> Files.isDirectory(path)).collect(Collectors.toList());
        } catch (IOException e) {
            String msg = "Unable to read species directories (" + ORGANISMS_DIRECTORY + "): " + e.getMessage();
            throw new RefCompletionException(msg);
        }
    }

    /**
     * Any IOException here aborts listing all builds, not just this species.
     */
    private static List<Path> readBuildDirs(Path speciesDir) {
        try (Stream<Path> paths = Files.list(speciesDir)) {
            return paths.filter(path -> Files.isDirectory(path)).collect(Collectors.toList());
        } catch (IOException e) {
            String msg = "Unable to read build directories directories (" + speciesDir + "): " + e.getMessage();
            throw new RefCompletionException(msg);
        }
    }

}
