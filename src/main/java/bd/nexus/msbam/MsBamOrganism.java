/*
 * Describes one organism build, with its species, build name, chromosomes and PAR regions. getFor
 * loads it from storage/resources/Organisms/<species>/<build>, reading cytoband.txt and
 * PAR_Regions.txt. The static listing methods return the species and build subdirectory names
 * available for choosing before getFor. The constructor indexes chromosomes by name and sums their
 * sizes into the genome size.
 */
package bd.nexus.msbam;

import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The basic attributes of an organism: its species, build, chromosomes and PAR regions.
 */

public class MsBamOrganism {

    /**
     * A relative path, so it resolves against the process's working directory.
     */
    private static final Path ORGANISMS_DIRECTORY = Paths.get("storage/resources/Organisms");
    private static final Path CYTOBAND_FILE = Paths.get("cytoband.txt");
    private static final Path PAR_REGIONS_FILE = Paths.get("PAR_Regions.txt");
    /**
     * Fallbacks when the directories are absent: one species name, and no builds.
     */
    private static final String[] DEFAULT_ORGANISM_NAMES = {"Human"};
    private static final String[] DEFAULT_ORGANISM_BUILDS = {};

    private final String species;

    private final String build;

    private final MsBamChromosome[] chromosomes;

    private final HashMap<String, MsBamChromosome> chromosomesByName;

    private final Map<String, MsBamChromPar> parRegionsByChrom;

    private final double genomeSize;

    public MsBamOrganism(final String species, final String build, final MsBamChromosome[] chromosomes,
                  final Map<String, MsBamChromPar> parRegionsByChrom) {

        this.species = species;
        this.build = build;
        this.chromosomes = chromosomes;
        this.chromosomesByName = new HashMap<>(chromosomes.length);
        double totalSize = 0.0D;
        for (MsBamChromosome chromosome : chromosomes) {
            // HashMap.put returns the previous value, so a non-null result means the name was
            // already present and the organism is rejected.
            if (chromosomesByName.put(chromosome.name, chromosome) != null) {
                throw new MsBamCompletionException("Duplicate chromosome (" + chromosome.name + ")");
            }
            totalSize += chromosome.size;
        }

        this.parRegionsByChrom = parRegionsByChrom;

        this.genomeSize = totalSize;
    }

    String build() {
        return build;
    }

    /**
     * Returns null for a name not in the chromosome list.
     */
    public MsBamChromosome getChromosome(final String name) {
        return chromosomesByName.get(name);
    }

    /**
     * Returns the array given to the constructor, in its order.
     */
    public MsBamChromosome[] chromosomes() {
        return chromosomes;
    }

    Map<String, MsBamChromPar> getParRegionsByChrom() { return parRegionsByChrom; }

    public double genomeSize() {
        return genomeSize;
    }

    Path getBuildDir() {
        return ORGANISMS_DIRECTORY.resolve(species).resolve(build);
    }


    /**
     * Falls back to the default names only when the directory is missing. An existing directory
     * with no subdirectories gives an empty array. Plain files are skipped, and the order follows
     * the directory stream, which is unspecified.
     */
    static String[] organismNames() {
        String[] organismNames = DEFAULT_ORGANISM_NAMES;
        if (Files.isDirectory(ORGANISMS_DIRECTORY)) {
            ArrayList<String> selectedDirectories = new ArrayList<>();
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(ORGANISMS_DIRECTORY)) {
                for (Path f : stream) {
                    if (Files.isDirectory(f)) {
                        selectedDirectories.add(f.getFileName().toString());
                    }
                }
            } catch (IOException | DirectoryIteratorException e) {
                String msg = "Unable to read Organisms directory ("
                        + ORGANISMS_DIRECTORY + "): "
                        + e.getMessage();
                throw new MsBamCompletionException(msg);
            }
            organismNames = selectedDirectories.toArray(new String[0]);
        }
        return organismNames;
    }

    /**
     * Works like organismNames, but a missing species directory yields an empty array.
     */
    static String[] organismBuilds(final String organismName) {
        String[] organismBuilds = DEFAULT_ORGANISM_BUILDS;
        Path buildsDirectory = ORGANISMS_DIRECTORY.resolve(organismName);
        if (Files.isDirectory(buildsDirectory)) {
            ArrayList<String> selectedDirectories = new ArrayList<>();
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(buildsDirectory)) {
                for (Path f : stream) {
                    if (Files.isDirectory(f)) {
                        selectedDirectories.add(f.getFileName().toString());
                    }
                }
            } catch (IOException | DirectoryIteratorException e) {
                String msg = "Unable to read Buildes directory ("
                        + buildsDirectory + "): "
                        + e.getMessage();
                throw new MsBamCompletionException(msg);
            }
            organismBuilds = selectedDirectories.toArray(new String[0]);
        }
        return organismBuilds;
    }

    /**
     * Does no existence check of its own. A missing build shows up as the unreadable-cytoband
     * error from loadChromosomes.
     */
    static MsBamOrganism getFor(final String speciesName, final String buildName) {
        Path genomeBuildDir = ORGANISMS_DIRECTORY.resolve(speciesName).resolve(buildName);
        final MsBamChromosome[] chromosomes = loadChromosomes(genomeBuildDir);
        final HashMap<String, MsBamChromPar> parRegionsByChrom = loadParRegions(genomeBuildDir);
        return new MsBamOrganism(speciesName, buildName, chromosomes, parRegionsByChrom);
    }

    /**
     * Checks readability first to fail with a clear message. Any IOException raised while parsing
     * is still wrapped in MsBamCompletionException.
     */
    private static MsBamChromosome[] loadChromosomes(final Path genomeBuildDir) {
        final Path cytobandFile = genomeBuildDir.resolve(CYTOBAND_FILE);
        if (!Files.isReadable(cytobandFile)) {
            throw new MsBamCompletionException("Unable to read cytoband file ("
                    + cytobandFile + ")");
        }
        try {
            return MsBamChromosome.loadChromosomes(cytobandFile);
        } catch (IOException e) {
            throw new MsBamCompletionException("Unable to read cytoband file ("
                    + cytobandFile + "): " + e.getMessage());
        }
    }

    /**
     * Has no readability pre-check, unlike loadChromosomes. Only an IOException from the loader is
     * converted to MsBamCompletionException.
     */
    private static HashMap<String, MsBamChromPar> loadParRegions(final Path genomeBuildDir) {
        Path parRegionsFile = genomeBuildDir.resolve(PAR_REGIONS_FILE);
        try {
            return MsBamChromPar.loadParRegions(parRegionsFile);
        } catch (IOException e) {
            String msg = "Unable to read PAR regions file ("
                    + parRegionsFile + "): " + e.getMessage();
            throw new MsBamCompletionException(msg);
        }
    }
}
