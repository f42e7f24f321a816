/*
 * Holds each editable setting for building a reference as a named, described parameter wrapping a
 * Swing model (combo box, document, list or check-box action) that a view can bind to. The
 * constructor fills all of them with defaults, and the getters hand out these same parameter
 * objects, so edits made through bound components change this state directly. The genome build
 * combo shares one model whose contents follow the selected species through
 * updateGenomeBuildModel. toConfig then reads the current text, selections and lists, parses the
 * numbers, derives the per-bin nucleotide counts and returns an MsBamConfig.
 */
package bd.nexus.msbam;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

class MsBamRefParamModel {
	
	/**
	 * Ratio of the minimum to the target nucleotides per bin; toConfig multiplies the target by
	 * it, so a target of 200000 gives a minimum of 160000.
	 */
	private static final double MINIMUM_TO_TARGET_FRACTION = 0.8;
	
	/**
	 * Initial names shown in the output and regions fields; as bare names they carry no directory.
	 */
	private static final String DEFAULT_BAMREF_OUTFILE = "reference.msr";
	private static final String DEFAULT_REGIONS_FILE = "regions.bed";
	/**
	 * Placeholder used as both the starting text and the clear value of the raw depth directory
	 * field; toConfig passes that field's text to setOutputDirText as it is, this string included.
	 */
	static final String SAME_AS_BAM = "<directory of BAM/CRAM file>";
	
	/**
	 * Created once and never replaced: genomeBuildParam holds this same instance, so refilling it
	 * in updateGenomeBuildModel changes what the build combo offers without calling setModel
	 * again.
	 */
	private final DefaultComboBoxModel<String> genomeBuildModel;
	
	private final MsBamRefParam<ComboBoxModel<String>> genomeSpeciesParam = new MsBamRefParam<>();
	private final MsBamRefParam<ComboBoxModel<String>> genomeBuildParam = new MsBamRefParam<>();
	private final MsBamRefParam<ComboBoxModel<BinnableRegionsOption>> binnableRegionsParam = new MsBamRefParam<>();
	private final MsBamRefParam<MsBamRefParamDocument> minimumBinWidthParam = new MsBamRefParam<>();
	private final MsBamRefParam<MsBamRefParamDocument> averageReadLengthParam = new MsBamRefParam<>();
	private final MsBamRefParam<MsBamRefParamDocument> targetReadsPerBinParam = new MsBamRefParam<>();
	private final MsBamRefParam<MsBamRefParamDocument> maximumNeighborBinGapParam = new MsBamRefParam<>();
	private final MsBamRefParam<CheckBoxModel> allowBinGroupOverlapParam = new MsBamRefParam<>();
	private final MsBamRefParam<CheckBoxModel> bamQcExcludeFilesParam = new MsBamRefParam<>();
	
	/**
	 * File parameters also carry chooser settings; the first three keep a path as editable text,
	 * the last two a list of chosen files.
	 */
	private final MsBamRefParamFile<MsBamRefParamDocument> bamRefOutFileParam = new MsBamRefParamFile<>();
	private final MsBamRefParamFile<MsBamRefParamDocument> regionsFileParam = new MsBamRefParamFile<>();
	private final MsBamRefParamFile<MsBamRefParamDocument> rawDepthOutDirParam = new MsBamRefParamFile<>();
	private final MsBamRefParamFile<DefaultListModel<File>> bamInputFilesParam = new MsBamRefParamFile<>();
	private final MsBamRefParamFile<DefaultListModel<File>> rawDepthInputFilesParam = new MsBamRefParamFile<>();
	
	private final MsBamRefGenomeBuilds availableGenomeBuilds;
	
	/**
	 * The build model must exist before initDefaultParams runs, because that method fills it and
	 * hands it to genomeBuildParam.
	 */
	MsBamRefParamModel(MsBamRefGenomeBuilds availableGenomeBuilds) {
		this.genomeBuildModel = new DefaultComboBoxModel<>();
		this.availableGenomeBuilds = availableGenomeBuilds;
		initDefaultParams();
	}
	
	/**
	 * Empties the build list and refills it with the builds of the species now selected. After the
	 * clear, DefaultComboBoxModel selects the first element added, so the first build listed
	 * becomes the selection, and an empty build list leaves nothing selected. With no species
	 * selected, the list is left untouched.
	 */
	void updateGenomeBuildModel() {
		String selectedGenomeSpecies = (String) genomeSpeciesParam.getModel().getSelectedItem();
		if (selectedGenomeSpecies != null) {
			genomeBuildModel.removeAllElements();
			for (String genomeBuild : availableGenomeBuilds.getBuildsForSpecies(selectedGenomeSpecies)) {
				genomeBuildModel.addElement(genomeBuild);
			}
		}
	}
	
	/**
	 * Sets the name, description and default model of each parameter; the species model has to be
	 * set before the build list is filled from it.
	 */
	private void initDefaultParams() {
		
		genomeSpeciesParam.setName("Genome Species");
		genomeSpeciesParam.setDescription("Genome species must be \"Human\" when building references for VIA");
		// The array constructor selects the first species, so the call that follows fills in the
		// builds for that species.
		genomeSpeciesParam.setModel(new DefaultComboBoxModel<String>(availableGenomeBuilds.availableSpecies()));
		updateGenomeBuildModel();
		
		genomeBuildParam.setName("Genome Build");
		genomeBuildParam.setDescription("Must match genome build of BAM samples to be loaded with this reference");
		genomeBuildParam.setModel(genomeBuildModel);
		
		binnableRegionsParam.setName("Binnable Regions");
		binnableRegionsParam.setDescription("Specify the regions of the genome where a meaningful reference can be created.");
		// NO_MASKING is listed first, so the array constructor makes it the initial selection,
		// even though the enum declares CUSTOM_MASKING first.
		binnableRegionsParam.setModel(new DefaultComboBoxModel<BinnableRegionsOption>(
				new BinnableRegionsOption[] {
						BinnableRegionsOption.NO_MASKING,
						BinnableRegionsOption.CUSTOM_MASKING
				}
			)
		);
		
		minimumBinWidthParam.setName("Minimum Bin Width");
		minimumBinWidthParam.setDescription("Minimum width bins are merged together to form bins with enough total counts.");
		// The document holds the integer's decimal text, which toConfig reads back with
		// Integer.parseInt.
		minimumBinWidthParam.setModel(new MsBamRefParamDocument(MsBamConfig.DEFAULT_MINIMUM_BIN_WIDTH.intValue()));
		
		averageReadLengthParam.setName("Average Read Length");
		averageReadLengthParam.setDescription("Nominal read length used for converting parameters specified in reads to nucleotides.");
		averageReadLengthParam.setModel(new MsBamRefParamDocument(MsBamConfig.DEFAULT_AVERAGE_READ_LENGTH.doubleValue()));
		
		targetReadsPerBinParam.setName("Target Reads Per Bin");
		targetReadsPerBinParam.setDescription("Minimum width bins are merged until reaching the target number of reads.");
		// The field is shown in reads but the config stores nucleotides: the default nucleotide
		// target is divided by the default read length here, and toConfig multiplies back. For
		// example, 200000 nucleotides over a 100-nucleotide read shows 2000 reads.
		double targetReads = MsBamConfig.DEFAULT_TARGET_NUCS_PER_BIN / MsBamConfig.DEFAULT_AVERAGE_READ_LENGTH;
		targetReadsPerBinParam.setModel(new MsBamRefParamDocument(targetReads));
		
		maximumNeighborBinGapParam.setName("Maximum Neighbor Bin Gap");
		maximumNeighborBinGapParam.setDescription("Maximum gap allowed between neighboring bins within the same bin group.");
		maximumNeighborBinGapParam.setModel(new MsBamRefParamDocument(MsBamConfig.DEFAULT_MAXIMUM_NEIGHBOR_BIN_GAP.intValue()));
		
		allowBinGroupOverlapParam.setName("Allow Bin Groups to Overlap");
		allowBinGroupOverlapParam.setDescription("Allow low density bin-groups to merge across (overlap) high density bin-groups.");
		allowBinGroupOverlapParam.setModel(new CheckBoxModel(MsBamConfig.DEFAULT_ALLOW_BIN_GROUP_OVERLAP));
		
		bamQcExcludeFilesParam.setName("Exclude Input Files based on QC");
		bamQcExcludeFilesParam.setDescription("Exclude input files that have BAM/CRAM QC metrics below thresholds.");
		bamQcExcludeFilesParam.setModel(new CheckBoxModel(MsBamConfig.DEFAULT_BAM_QC_EXCLUDE_FILES));
		
		bamRefOutFileParam.setName("Reference file to be created (save as)");
		bamRefOutFileParam.setDescription("<html>Output file path to use for saving newly created reference file.<br>"
				+ "The saved reference file can be loaded into VIA to calculate copy number from BAM/CRAM files.</html>");
		bamRefOutFileParam.setModel(new MsBamRefParamDocument(DEFAULT_BAMREF_OUTFILE));
		// Only files can be picked, filtered to the msr extension, and the path is marked as an
		// output; clearing it leaves an empty field.
		bamRefOutFileParam.setSelectionMode(JFileChooser.FILES_ONLY);
		bamRefOutFileParam.setFileFilter(new FileNameExtensionFilter("*.msr", "msr"));
		bamRefOutFileParam.setIsForOutput(true);
		bamRefOutFileParam.setClearValue("");
		
		regionsFileParam.setName("Custom Binnable Regions File");
		regionsFileParam.setDescription("<html>A tab-delimited file of genomic regions where copy number should be estimated.<br>"
				+ "The first three columns should specify chromosome, start, and end postion.<br>"
				+ "Typically, a custom region file is only specified for panel data.</html>");
		regionsFileParam.setModel(new MsBamRefParamDocument(DEFAULT_REGIONS_FILE));
		regionsFileParam.setSelectionMode(JFileChooser.FILES_ONLY);
		regionsFileParam.setFileFilter(new FileNameExtensionFilter("*.txt; *.bed", "txt", "bed"));
		regionsFileParam.setIsForOutput(false);
		regionsFileParam.setClearValue("");
		
		rawDepthOutDirParam.setName("Output Directory for Raw Depth Files (created on this run)");
		rawDepthOutDirParam.setDescription("<html>Directory where intermediate depth files will be stored.<br>"
				+ "If not specified, each depth file will be created alongside the source BAM/CRAM file.</html>");
		// Unlike the two file fields, this one clears back to the placeholder rather than to empty
		// text.
		rawDepthOutDirParam.setModel(new MsBamRefParamDocument(SAME_AS_BAM));
		rawDepthOutDirParam.setSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		rawDepthOutDirParam.setFileFilter(null);
		rawDepthOutDirParam.setIsForOutput(true);
		rawDepthOutDirParam.setClearValue(SAME_AS_BAM);
		
		bamInputFilesParam.setName("BAM/CRAM Input Files");
		bamInputFilesParam.setDescription("BAM/CRAM files to combine into single MultiScale reference");
		// List parameters start empty and get no clear value, so getClearValue returns null for
		// them.
		bamInputFilesParam.setModel(new DefaultListModel<File>());
		bamInputFilesParam.setSelectionMode(JFileChooser.FILES_ONLY);
		bamInputFilesParam.setFileFilter(new FileNameExtensionFilter("*.bam, *.cram", "bam", "cram"));
		bamInputFilesParam.setIsForOutput(false);
		
		rawDepthInputFilesParam.setName("Raw Depth Input Files (from previous runs)");
		rawDepthInputFilesParam.setDescription("<html>Intermediate data files that were generated during "
				+ " previous analysis of BAM/CRAM files.<br>"
				+ "  If neither the organism or region file choice has changed, a previously generated<br>"
				+ " depth file can be used instead of reanalyzing a BAM/CRAM file.</html>");
		rawDepthInputFilesParam.setModel(new DefaultListModel<File>());
		rawDepthInputFilesParam.setSelectionMode(JFileChooser.FILES_ONLY);
		rawDepthInputFilesParam.setFileFilter(new FileNameExtensionFilter("*.msd", "msd"));
		rawDepthInputFilesParam.setIsForOutput(false);
		
	}
	
	/**
	 * Copies the current parameter values into a new MsBamConfig. Text fields are parsed here, so
	 * non-numeric text, or a decimal in the bin width or gap fields, makes parseInt or parseDouble
	 * throw NumberFormatException before anything is built. Read length times target reads gives
	 * the target nucleotides, and MINIMUM_TO_TARGET_FRACTION of that gives the minimum. The
	 * selected species and build are also resolved under the organisms directory into the
	 * reference sequence directory. The two list models are handed over as model objects.
	 */
	MsBamConfig toConfig() {
		String bamRefOutFile = bamRefOutFileParam.getModel().getText();
		double averageReadLength = Double.parseDouble(averageReadLengthParam.getModel().getText());
		// For example, read length 150 and 1000 target reads give 150000 target nucleotides and,
		// through the fraction, a minimum of 120000.
		double targetNucsPerBin = averageReadLength * Double.parseDouble(targetReadsPerBinParam.getModel().getText());
		// Both selections are cast to String and are null when their combo has nothing selected.
		String genomeSpecies = (String) genomeSpeciesParam.getModel().getSelectedItem();
		String genomeBuild = (String) genomeBuildParam.getModel().getSelectedItem();
		return new MsBamConfigBuilder()
				.setBamReferenceOutputFile(bamRefOutFile)
				.setGenomeSpecies(genomeSpecies)
				.setGenomeBuild(genomeBuild)
				// Geometry
				.setBinnableRegionsOption((BinnableRegionsOption) binnableRegionsParam.getModel().getSelectedItem())
				.setRegionsFileText(regionsFileParam.getModel().getText())
				// Output
				.setOutputDirText(rawDepthOutDirParam.getModel().getText())
				// Input Lists
				.setBamListModel(bamInputFilesParam.getModel())
				.setDepthListModel(rawDepthInputFilesParam.getModel())
				// Counting
				.setMinimumBinWidth(Integer.parseInt(minimumBinWidthParam.getModel().getText()))
				.setAverageReadLength(averageReadLength)
				.setTargetNucsPerBin(targetNucsPerBin)
				.setMinimumNucsPerBin(MINIMUM_TO_TARGET_FRACTION * targetNucsPerBin)
				.setMaximumNeighborBinGap(Integer.parseInt(maximumNeighborBinGapParam.getModel().getText()))
				.setAllowBinGroupOverlap(allowBinGroupOverlapParam.getModel().isSelected())
				.setBamQcExcludeFiles(bamQcExcludeFilesParam.getModel().isSelected())
				.setSysCorrParams(MsBamConfig.DEFAULT_SYS_CORR_PARAMS)
				.setStringentReadChecks(MsBamConfig.DEFAULT_STRINGENT_READ_CHECKS)
				.setGenomeSequenceDir(MsBamConfig.DEFAULT_ORGANISMS_DIR
						.resolve(genomeSpecies)
						.resolve(genomeBuild)
						.resolve("reference_sequence"))
				// Metadata
				.setBuilderVersion(MsBamRefAppInfo.PRODUCT_VERSION)
				.setBuilderBuildNumber(MsBamRefAppInfo.getInstance().getBuildNumber())
				.build();
	}
	
	/**
	 * Getters return the parameter fields themselves, so a view bound to them edits this model's
	 * state.
	 */
	MsBamRefParam<ComboBoxModel<String>> getGenomeSpeciesParam() {
		return genomeSpeciesParam;
	}

	MsBamRefParam<ComboBoxModel<String>> getGenomeBuildParam() {
		return genomeBuildParam;
	}

	MsBamRefParam<ComboBoxModel<BinnableRegionsOption>> getBinnableRegionsParam() {
		return binnableRegionsParam;
	}

	MsBamRefParam<MsBamRefParamDocument> getMinimumBinWidthParam() {
		return minimumBinWidthParam;
	}

	MsBamRefParam<MsBamRefParamDocument> getAverageReadLengthParam() {
		return averageReadLengthParam;
	}

	MsBamRefParam<MsBamRefParamDocument> getTargetReadsPerBinParam() {
		return targetReadsPerBinParam;
	}

	MsBamRefParam<MsBamRefParamDocument> getMaximumNeighborBinGapParam() {
		return maximumNeighborBinGapParam;
	}

	MsBamRefParam<CheckBoxModel> getAllowBinGroupOverlapParam() {
		return allowBinGroupOverlapParam;
	}

	MsBamRefParam<CheckBoxModel> getBamQcExcludeFilesParam() {
		return bamQcExcludeFilesParam;
	}

	MsBamRefParamFile<MsBamRefParamDocument> getBamRefOutFileParam() {
		return bamRefOutFileParam;
	}

	MsBamRefParamFile<MsBamRefParamDocument> getRegionsFileParam() {
		return regionsFileParam;
	}

	MsBamRefParamFile<MsBamRefParamDocument> getRawDepthOutDirParam() {
		return rawDepthOutDirParam;
	}

	MsBamRefParamFile<DefaultListModel<File>> getBamInputFilesParam() {
		return bamInputFilesParam;
	}

	MsBamRefParamFile<DefaultListModel<File>> getRawDepthInputFilesParam() {
		return rawDepthInputFilesParam;
	}
	
	/**
	 * Choices for the binnable regions combo; toString returns the description, which is the text
	 * a default combo renderer displays.
	 */
	enum BinnableRegionsOption {
		CUSTOM_MASKING("Custom (specify file of regions to include)"),
		NO_MASKING("Entire genome (no masking)");
		
		private final String description;
		
		private BinnableRegionsOption(String description) {
			this.description = description;
		}
		
		@Override
		public String toString() {
			return description;
		}
	} // end BinnableRegionsOption
	
	/**
	 * An Action used only to carry a checkbox's selected state. A button bound to it keeps the
	 * SELECTED_KEY value in sync, and toConfig reads it through isSelected.
	 */
	private static class CheckBoxModel extends AbstractAction {
		
		/**
		 * Autoboxes the flag into a Boolean stored under SELECTED_KEY, which isSelected later
		 * unboxes.
		 */
		CheckBoxModel(boolean isSelected) {
			this.putValue(SELECTED_KEY, isSelected);
		}
		
		/** Overriden to do nothing. */
		@Override
		public void actionPerformed(ActionEvent e) {
			// Do nothing (selection can be checked later)
		}
		
		/**
		 * The cast unboxes the stored Boolean, so it depends on a non-null value being held under
		 * SELECTED_KEY.
		 */
		boolean isSelected() {
			return  (boolean) this.getValue(SELECTED_KEY);
		}
		
	} // end CheckBoxModel

}
