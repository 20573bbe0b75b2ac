package coldfusion.ai.data.splitter.impl;

import coldfusion.ai.data.splitter.AbstractDocumentSplitter;
import coldfusion.ai.rag.logging.RAGLogger;

import dev.langchain4j.data.document.splitter.DocumentSplitters;

/**
 * A recursive document splitter backed by LangChain4j's recursive splitter.
 * 
 * Logs a warning when the chunk size is very small or very large.
 */
public class RecursiveCharacterTextSplitter extends AbstractDocumentSplitter {

    private final String[] separators;

    public RecursiveCharacterTextSplitter(int chunkSize, int chunkOverlap, String[] customSeparators) {
        super(chunkSize, chunkOverlap);

        // Set default separator hierarchy if custom ones not provided
        this.separators = customSeparators != null && customSeparators.length > 0 ? 
                customSeparators : new String[]{"\n\n", "\n", " ", ""};

        logPerformanceWarnings();
    }

    public RecursiveCharacterTextSplitter(int chunkSize, int chunkOverlap) {
        this(chunkSize, chunkOverlap, null);
    }

    @Override
    protected String getSplitter() {
        return "RecursiveCharacterTextSplitter";
    }

    @Override
    protected String getSplitterType() {
        return "recursive";
    }

    @Override
    protected void setDocumentSplitter() {
        // Use LangChain4j's recursive splitter with default settings
        this.documentSplitter = DocumentSplitters.recursive(chunkSize, chunkOverlap);
    }

    private void logPerformanceWarnings() {
        if (chunkSize < 200) {
            RAGLogger.logWarn(SPLITTER_TYPE, "INIT", "SPLITTER_SMALL_CHUNKS", chunkSize);
        }

        if (chunkSize > 5000) {
            RAGLogger.logWarn(SPLITTER_TYPE, "INIT", "SPLITTER_LARGE_CHUNKS", chunkSize);
        }
    }
}
