/*
 * Holds the pale yellow background that marks invalid input.
 */
package bd.nexus.common;

import java.awt.Color;

public class RefConstants {
    public static final Color INVALID_INPUT_COLOR = new Color(1f, 1f, .5f);
}
