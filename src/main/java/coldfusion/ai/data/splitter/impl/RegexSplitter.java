/*
 * Wraps the langchain4j regex splitter; unlike the other splitters it also needs a pattern, which
 * the constructor checks before storing it and logging.
 */
package coldfusion.ai.data.splitter.impl;

import coldfusion.ai.data.splitter.AbstractDocumentSplitter;
import coldfusion.ai.rag.logging.RAGLogger;

import dev.langchain4j.data.document.splitter.DocumentByRegexSplitter;

/**
 * A document splitter that splits documents into chunks based on a regular expression pattern.
 */
public class RegexSplitter extends AbstractDocumentSplitter {
    
    /**
     * Assigned only after validation passes, so it is never null or blank.
     */
    private final String regexPattern;

    public RegexSplitter(String regexPattern, int chunkSize, int chunkOverlap) {
        super(chunkSize, chunkOverlap);
        
        // Runs before the field is assigned; a pattern such as "   " trims to empty and raises
        // IllegalArgumentException.
        validateConfiguration(regexPattern);
        this.regexPattern = regexPattern;
        
        // Reached only when the pattern passed the check, so a rejected pattern leaves no init
        // log.
        RAGLogger.logInfo(SPLITTER, "INIT", "SPLITTER_INITIALIZED", 
                        chunkSize, chunkOverlap, 0);
    }
    
    private void validateConfiguration(String regexPattern) {
        if (regexPattern == null || regexPattern.trim().isEmpty()) {
            throw new IllegalArgumentException("Regex pattern is required for regex splitter");
        }
    }

    @Override
    protected String getSplitter() {
        return "RegexSplitter";
    }

    @Override
    protected String getSplitterType() {
        return "regex";
    }

    @Override
    protected void setDocumentSplitter() {
        // Text pieces between pattern matches are rejoined with a single space when merged into
        // one chunk.
        this.documentSplitter = new DocumentByRegexSplitter(regexPattern, " ", chunkSize, chunkOverlap);
    }
}
