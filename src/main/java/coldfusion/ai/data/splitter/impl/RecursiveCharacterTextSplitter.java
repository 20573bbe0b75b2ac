package coldfusion.ai.data.splitter.impl;

import coldfusion.ai.data.splitter.AbstractDocumentSplitter;
import coldfusion.ai.rag.logging.RAGLogger;

import dev.langchain4j.data.document.DocumentSplitter;
import dev.langchain4j.data.document.splitter.DocumentByCharacterSplitter;
import dev.langchain4j.data.document.splitter.DocumentByRegexSplitter;
import dev.langchain4j.data.document.splitter.DocumentSplitters;

import java.util.regex.Pattern;

/**
 * A recursive document splitter backed by LangChain4j's recursive splitter,
 * or by a chain of its regex splitters when custom separators are given.
 * 
 * Logs a warning when the chunk size is very small or very large.
 */
public class RecursiveCharacterTextSplitter extends AbstractDocumentSplitter {

    private static final String[] DEFAULT_SEPARATORS = {"\n\n", "\n", " ", ""};

    private final String[] separators;

    public RecursiveCharacterTextSplitter(int chunkSize, int chunkOverlap, String[] customSeparators) {
        super(chunkSize, chunkOverlap);

        // Set default separator hierarchy if custom ones not provided
        this.separators = customSeparators != null && customSeparators.length > 0 ? 
                customSeparators : DEFAULT_SEPARATORS;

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
        if (separators == DEFAULT_SEPARATORS) {
            // Use LangChain4j's recursive splitter with default settings
            this.documentSplitter = DocumentSplitters.recursive(chunkSize, chunkOverlap);
            return;
        }
        // Custom hierarchy: each separator splits the pieces the one before it leaves too long
        DocumentSplitter splitter = null;
        for (int i = separators.length - 1; i >= 0; i--) {
            splitter = separators[i].isEmpty() ? new DocumentByCharacterSplitter(chunkSize, chunkOverlap)
                    : new DocumentByRegexSplitter(Pattern.quote(separators[i]), separators[i], chunkSize, chunkOverlap, splitter);
        }
        this.documentSplitter = splitter;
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
