/*
 * Wraps the langchain4j word splitter in the shared base class; setDocumentSplitter builds it from
 * the size and overlap that the constructor passed to the base.
 */
package coldfusion.ai.data.splitter.impl;

import coldfusion.ai.data.splitter.AbstractDocumentSplitter;

import dev.langchain4j.data.document.splitter.DocumentByWordSplitter;

/**
 * A document splitter that splits documents into chunks based on word boundaries.
 */
public class WordSplitter extends AbstractDocumentSplitter {

    public WordSplitter(int chunkSize, int chunkOverlap) {
        super(chunkSize, chunkOverlap);
    }

    @Override
    protected String getSplitter() {
        return "WordSplitter";
    }

    @Override
    protected String getSplitterType() {
        return "word";
    }

    @Override
    protected void setDocumentSplitter() {
        // Chunk size and overlap count characters, not words, as no token estimator is passed.
        this.documentSplitter = new DocumentByWordSplitter(chunkSize, chunkOverlap);
    }
}
