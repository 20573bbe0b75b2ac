package coldfusion.ai.rag.model;

import coldfusion.runtime.Array;

/**
 * Document Splitting Configuration Options
 *
 * Configuration for splitting documents into smaller chunks after loading.
 *
 * Usage:
 *   // Simple recursive split
 *   options = new SplitDocumentsOptions();
 *   options.setChunkSize(1000);
 *   options.setChunkOverlap(100);
 *
 *   // Paragraph-based split
 *   options = new SplitDocumentsOptions();
 *   options.setSplitterType("paragraph");
 *   options.setChunkSize(1500);
 */
public class SplitDocumentsOptions {

    // ==================== Default Constants ====================

    /**
     * Default splitter type: "recursive"
     */
    private static final String DEFAULT_SPLITTER_TYPE = "recursive";

    /**
     * Default chunk size in characters
     */
    private static final int DEFAULT_CHUNK_SIZE = 1000;

    /**
     * Default chunk overlap in characters
     */
    private static final int DEFAULT_CHUNK_OVERLAP = 100;

    /**
     * Minimum allowed chunk size
     */
    private static final int MIN_CHUNK_SIZE = 100;

    /**
     * Maximum allowed chunk size
     */
    private static final int MAX_CHUNK_SIZE = 10000;

    // ==================== Fields ====================

    private String splitterType = DEFAULT_SPLITTER_TYPE;
    private int chunkSize = DEFAULT_CHUNK_SIZE;
    private int chunkOverlap = DEFAULT_CHUNK_OVERLAP;

    // Advanced settings

    /**
     * Custom separators for split (optional)
     */
    private Array separators = null;

    /**
     * Regex pattern for custom regex splitter (optional)
     */
    private String regexPattern = null;

    // ==================== Getters/Setters ====================

    public String getSplitterType() {
        return splitterType;
    }

    public void setSplitterType(String splitterType) {
        this.splitterType = splitterType;
    }

    public int getChunkSize() {
        return chunkSize;
    }

    public void setChunkSize(int chunkSize) {
        if (chunkSize < MIN_CHUNK_SIZE || chunkSize > MAX_CHUNK_SIZE) {
            throw new IllegalArgumentException(
                    String.format("Chunk size must be between %d and %d, got: %d",
                            MIN_CHUNK_SIZE, MAX_CHUNK_SIZE, chunkSize));
        }
        this.chunkSize = chunkSize;
    }

    public int getChunkOverlap() {
        return chunkOverlap;
    }

    public void setChunkOverlap(int chunkOverlap) {
        if (chunkOverlap < 0) {
            throw new IllegalArgumentException(
                    "Chunk overlap cannot be negative, got: " + chunkOverlap);
        }
        if (chunkOverlap >= chunkSize) {
            throw new IllegalArgumentException(
                    String.format("Chunk overlap (%d) must be less than chunk size (%d)",
                            chunkOverlap, chunkSize));
        }
        this.chunkOverlap = chunkOverlap;
    }

    public Array getSeparators() {
        return separators;
    }

    public void setSeparators(Array separators) {
        this.separators = separators;
    }

    public String getRegexPattern() {
        return regexPattern;
    }

    public void setRegexPattern(String regexPattern) {
        this.regexPattern = regexPattern;
    }

    // ==================== Constants Access ====================

    /**
     * Get default chunk size
     */
    public static int getDefaultChunkSize() {
        return DEFAULT_CHUNK_SIZE;
    }

    /**
     * Get default chunk overlap
     */
    public static int getDefaultChunkOverlap() {
        return DEFAULT_CHUNK_OVERLAP;
    }

    @Override
    public String toString() {
        return "SplitDocumentsOptions{" +
                "splitterType='" + splitterType + '\'' +
                ", chunkSize=" + chunkSize +
                ", chunkOverlap=" + chunkOverlap +
                ", hasSeparators=" + (separators != null) +
                ", regexPattern='" + regexPattern + '\'' +
                '}';
    }
}
