package bd.nexus.methcn;

/**
 * This class tracks a pattern (as a byte array) in a byte buffer. Functionality
 * is only provided for patterns without any null bytes (\0).
 */
class BytePatternFinder {
    /**
     * Ring buffer of the last pattern.length bytes; a match is checked after every byte pushed.
     */
    private final byte[] pattern;
    private final byte[] buffer;
    private int bufferIndex = 0;

    BytePatternFinder(byte[] pattern) {
        this.pattern = pattern;
        // Starting zeros can't match a pattern without null bytes, which is why null bytes are
        // rejected.
        this.buffer = new byte[pattern.length];

        checkForNullsInPattern();
    }

    private void checkForNullsInPattern() {
        for (byte p : pattern) {
            if (p == 0) {
                throw new IllegalArgumentException("Null bytes not supported in pattern");
            }
        }
    }

    /**
     * Takes an int so that read() values can be passed directly; only the low 8 bits are kept.
     */
    boolean isMatchAt(int b) {
        buffer[bufferIndex] = (byte) b;
        bufferIndex = (bufferIndex + 1) % buffer.length;

        return isMatch();
    }

    private boolean isMatch() {
        for (int patternIndex = 0;
             patternIndex < pattern.length;
             patternIndex++) {
            byte p = pattern[patternIndex];
            // bufferIndex points at the oldest byte, so the comparison runs from oldest to newest.
            byte b = buffer[(bufferIndex + patternIndex) % buffer.length];

            if (p != b) {
                return false;
            }
        }

        return true;
    }
}
