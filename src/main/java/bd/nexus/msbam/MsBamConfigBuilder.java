/*
 * Collects the settings for an MsBamConfig through chained setters, each of which returns the
 * builder, and turns them into a config in build(). Every field starts null except sysCorrParams
 * and stringentReadChecks, which start at MsBamConfig's defaults. build() trims the reference
 * output name and adds its suffix, and maps the binnable-regions option to a file path. It derives
 * one raw depth path per BAM file from the output directory setting, then copies the numeric and
 * flag settings and fixed QC defaults into the config.
 */
package bd.nexus.msbam;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.swing.DefaultListModel;

class MsBamConfigBuilder {
    private String bamReferenceOutputFile = null;
    private String genomeSpecies = null;
    private String genomeBuild = null;
    private MsBamRefParamModel.BinnableRegionsOption binnableRegionsOption = null;
    private String regionsFileText = null;
    private String outputDirText = null;
    /**
     * build() reads these by index and does not change them; each BAM entry also yields a derived
     * depth path, while depthListModel entries are added as given.
     */
    private DefaultListModel<File> bamListModel = null;
    private DefaultListModel<File> depthListModel = null;
    private Integer minimumBinWidth = null;
    private Double averageReadLength = null;
    private Double targetNucsPerBin = null;
    private Double minimumNucsPerBin = null;
    private Integer maximumNeighborBinGap = null;
    private Boolean allowBinGroupOverlap = null;
    private Boolean bamQcExcludeFiles = null;
    /**
     * Unlike the other fields, these start at the shared MsBamConfig lists, so build() passes the
     * defaults through when no setter is called.
     */
    private List<MsBamConfig.SysCorrParam> sysCorrParams = MsBamConfig.DEFAULT_SYS_CORR_PARAMS;
    private List<MsBamConfig.StringentReadCheck> stringentReadChecks = MsBamConfig.DEFAULT_STRINGENT_READ_CHECKS;
    private Path genomeSequenceDir = null;
    private String builderVersion = null;
    private Integer builderBuildNumber = null;

    MsBamConfigBuilder() {
    }

    MsBamConfigBuilder setBamReferenceOutputFile(String bamReferenceOutputFile) {
        this.bamReferenceOutputFile = bamReferenceOutputFile;
        return this;
    }

    MsBamConfigBuilder setGenomeSpecies(String genomeSpecies) {
        this.genomeSpecies = genomeSpecies;
        return this;
    }

    MsBamConfigBuilder setGenomeBuild(String genomeBuild) {
        this.genomeBuild = genomeBuild;
        return this;
    }

    MsBamConfigBuilder setBinnableRegionsOption(MsBamRefParamModel.BinnableRegionsOption binnableRegionsOption) {
        this.binnableRegionsOption = binnableRegionsOption;
        return this;
    }

    MsBamConfigBuilder setRegionsFileText(String regionsFileText) {
        this.regionsFileText = regionsFileText;
        return this;
    }

    MsBamConfigBuilder setOutputDirText(String outputDirText) {
        this.outputDirText = outputDirText;
        return this;
    }

    MsBamConfigBuilder setBamListModel(DefaultListModel<File> bamListModel) {
        this.bamListModel = bamListModel;
        return this;
    }

    MsBamConfigBuilder setDepthListModel(DefaultListModel<File> depthListModel) {
        this.depthListModel = depthListModel;
        return this;
    }

    MsBamConfigBuilder setMinimumBinWidth(Integer minimumBinWidth) {
        this.minimumBinWidth = minimumBinWidth;
        return this;
    }

    MsBamConfigBuilder setAverageReadLength(Double averageReadLength) {
        this.averageReadLength = averageReadLength;
        return this;
    }

    MsBamConfigBuilder setTargetNucsPerBin(Double targetNucsPerBin) {
        this.targetNucsPerBin = targetNucsPerBin;
        return this;
    }

    MsBamConfigBuilder setMinimumNucsPerBin(Double minimumNucsPerBin) {
        this.minimumNucsPerBin = minimumNucsPerBin;
        return this;
    }

    MsBamConfigBuilder setMaximumNeighborBinGap(Integer maximumNeighborBinGap) {
        this.maximumNeighborBinGap = maximumNeighborBinGap;
        return this;
    }

    MsBamConfigBuilder setAllowBinGroupOverlap(Boolean allowBinGroupOverlap) {
        this.allowBinGroupOverlap = allowBinGroupOverlap;
        return this;
    }

    MsBamConfigBuilder setBamQcExcludeFiles(Boolean bamQcExcludeFiles) {
        this.bamQcExcludeFiles = bamQcExcludeFiles;
        return this;
    }

    MsBamConfigBuilder setSysCorrParams(List<MsBamConfig.SysCorrParam> sysCorrParams) {
        this.sysCorrParams = sysCorrParams;
        return this;
    }

    MsBamConfigBuilder setStringentReadChecks(List<MsBamConfig.StringentReadCheck> stringentReadChecks) {
        this.stringentReadChecks = stringentReadChecks;
        return this;
    }

    MsBamConfigBuilder setGenomeSequenceDir(Path genomeSequenceDir) {
        this.genomeSequenceDir = genomeSequenceDir;
        return this;
    }

    MsBamConfigBuilder setBuilderVersion(String builderVersion) {
        this.builderVersion = builderVersion;
        return this;
    }

    MsBamConfigBuilder setBuilderBuildNumber(Integer builderBuildNumber) {
        this.builderBuildNumber = builderBuildNumber;
        return this;
    }

    /**
     * Puts the depth file beside the BAM/SAM file, in that file's parent directory.
     */
    private static Path depthPathFromSamPath(Path samPath) {
        return depthPathFromSamPath(samPath, samPath.getParent());
    }

    /**
     * Strips a suffix listed in SAM_EXTENSIONS, appends DEPTH_EXTENSION and resolves the name in
     * depthFilesDirectory; e.g. /d/s1.bam, if .bam is one of SAM_EXTENSIONS, gives s1 plus
     * DEPTH_EXTENSION in that directory. A name with no listed suffix makes extractBasename throw
     * MsBamCompletionException.
     */
    private static Path depthPathFromSamPath(Path samPath, Path depthFilesDirectory) {
        String baseFilename =
                MsBamFileUtil.extractBasename(samPath, MsBamConfig.SAM_EXTENSIONS);
        String rawDepthFileName = baseFilename + MsBamConfig.DEPTH_EXTENSION;
        return depthFilesDirectory.resolve(rawDepthFileName);
    }

    /**
     * Requires binnableRegionsOption, outputDirText, bamListModel and depthListModel to be set,
     * since each is dereferenced without a null check. It rewrites bamReferenceOutputFile and
     * outputDirText in place, so a second call sees the normalized values and builds the same
     * config.
     */
    MsBamConfig build() {
        MsBamConfig config = new MsBamConfig();

        // Only set the reference output file if a non-blank name was given:
        if (bamReferenceOutputFile != null) {
            // Example: "  run1 " becomes "run1" plus BAMREF_OUTFILE_SUFFIX; a name already ending
            // in the suffix is kept, and a blank name leaves the config's reference output file
            // unset.
            bamReferenceOutputFile = bamReferenceOutputFile.trim();
            if (!bamReferenceOutputFile.isEmpty()) {
                if (!bamReferenceOutputFile.endsWith(MsBamConfig.BAMREF_OUTFILE_SUFFIX)) {
                    bamReferenceOutputFile += MsBamConfig.BAMREF_OUTFILE_SUFFIX;
                }
                config.setBamReferenceOutputFile(Paths.get(bamReferenceOutputFile));
            }
        }
        config.setGenomeSpecies(genomeSpecies);
        config.setGenomeBuild(genomeBuild);
        // Switching on a null option throws NullPointerException; any constant other than the two
        // handled ones is reported as an MsBamCompletionException.
        switch (binnableRegionsOption) {
        case CUSTOM_MASKING:
            config.setBinnableRegionsFile(Paths.get(regionsFileText));
            break;
        case NO_MASKING:
            // No masking is recorded as an empty path instead of leaving the regions file unset.
            config.setBinnableRegionsFile(Paths.get(""));
            break;
        default:
            throw new MsBamCompletionException(
                    "Unexpected binnable-regions label (" + binnableRegionsOption + ")");
        }
        // The SAME_AS_BAM marker becomes an empty string, which sets an empty depth directory on
        // the config and makes the loop below put each depth file in its own BAM file's directory.
        if (outputDirText.equals(MsBamRefParamModel.SAME_AS_BAM)) {
            outputDirText = "";
        }
        Path depthFilesDirectory = Paths.get(outputDirText);
        config.setDepthFilesDirectory(depthFilesDirectory);
        // Each BAM file and its derived depth file are added in the same iteration, so the derived
        // depth files are added in BAM list order, before the standalone depth files from
        // depthListModel.
        for (int bf = 0; bf < bamListModel.size(); ++bf) {
            Path bamFile = bamListModel.get(bf).toPath();
            Path depthFile = outputDirText.isEmpty()
                    ? depthPathFromSamPath(bamFile)
                    : depthPathFromSamPath(bamFile, depthFilesDirectory);
            config.addBamInputFile(bamFile);
            config.addRawDepthFile(depthFile);
        }
        for (int df = 0; df < depthListModel.size(); ++df) {
            Path depthFile = depthListModel.get(df).toPath();
            config.addRawDepthFile(depthFile);
        }
        config.setMinimumBinWidth(minimumBinWidth);
        config.setAverageReadLength(averageReadLength);
        config.setTargetNucsPerBin(targetNucsPerBin);
        config.setMinimumNucsPerBin(minimumNucsPerBin);
        config.setMaximumNeighborBinGap(maximumNeighborBinGap);
        config.setAllowBinGroupOverlap(allowBinGroupOverlap);
        config.setBamQcExcludeFiles(bamQcExcludeFiles);
        // The four BAM QC thresholds cannot be set through this builder; they always take
        // MsBamConfig's defaults.
        config.setBamQcMaxBaseqLt30(MsBamConfig.DEFAULT_BAM_QC_MAX_BASEQ_LT30);
        config.setBamQcMaxMapqLt30(MsBamConfig.DEFAULT_BAM_QC_MAX_MAPQ_LT30);
        config.setBamQcMaxInvalidReads(MsBamConfig.DEFAULT_BAM_QC_MAX_INVALID_READS);
        config.setBamQcMaxNonusableReads(MsBamConfig.DEFAULT_BAM_QC_MAX_NONUSABLE_READS);
        config.setSysCorrParams(sysCorrParams);
        config.setStringentReadChecks(stringentReadChecks);
        config.setGenomeSequenceDir(genomeSequenceDir);
        config.setBuilderVersion(builderVersion);
        config.setBuilderBuildNumber(builderBuildNumber);

        return config;
    }
}
