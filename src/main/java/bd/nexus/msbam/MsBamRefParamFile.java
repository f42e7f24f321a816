/*
 * Extends a parameter with the settings a file chooser needs: selection mode, extension filter,
 * whether the path is an output, and the text shown when unset. It only holds these values through
 * plain setters and getters.
 */
package bd.nexus.msbam;

import javax.swing.filechooser.FileFilter;

class MsBamRefParamFile<Model> extends MsBamRefParam<Model> {

	// See: javax.swing.JFileChooser
	private int selectionMode;
	
	// Used to selected directories only (not visible files) --> fileFilter = null
	private FileFilter fileFilter;
	
	/**
	 * Set true for save targets (the reference file and the depth directory) and false for inputs.
	 */
	private boolean isForOutput;
	
	// Appearance when parameter is unset
	private String clearValue;

	void setSelectionMode(int selectionMode) {
		this.selectionMode = selectionMode;
	}
	int getSelectionMode() {
		return selectionMode;
	}
	
	void setFileFilter(FileFilter fileFilter) {
		this.fileFilter = fileFilter;
	}
	FileFilter getFileFilter() {
		return fileFilter;
	}

	void setIsForOutput(boolean isForOutput) {
		this.isForOutput = isForOutput;
	}
	boolean getIsForOutput() {
		return isForOutput;
	}
	
	void setClearValue(String clearValue) {
		this.clearValue = clearValue;
	}
	String getClearValue() {
		return clearValue;
	}

}
