package bd.nexus.msbam;

import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Text document that holds one parameter value as plain text. Numeric values are stored as their
 * string form and parsed back only when a config is built.
 */
class MsBamRefParamDocument extends PlainDocument {

	MsBamRefParamDocument(int initNum) {
		this(Integer.toString(initNum));
	}
	
	MsBamRefParamDocument(double initNum) {
		this(Double.toString(initNum));
	}
	
	MsBamRefParamDocument(String initString) {
		try {
			// The document is empty here, so offset 0 is always a valid position to insert at.
			insertString(0, initString, null);
		} catch (BadLocationException e) {
			// Length should be 0 and offset should be within length
			throw new IllegalStateException("Should always be posible to insert initial text: " + e.getMessage());
		}
	}
	
	/**
	 * Returns the whole content. Callers in the param model parse this with Integer or Double, so
	 * non-numeric text only fails at that point.
	 */
	String getText() {
		try {
			return getText(0, getLength());
		} catch (BadLocationException e) {
			// Should never happen unless there is a programming error
			throw new IllegalStateException("Text should always be available: " + e.getMessage());
		}
	}

}
