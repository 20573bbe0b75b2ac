/*
 * Wraps the langchain4j sentence splitter in the shared base class; setDocumentSplitter builds it
 * from the size and overlap that the constructor passed to the base.
 */
package coldfusion.ai.data.splitter.impl;

import coldfusion.ai.data.splitter.AbstractDocumentSplitter;

import dev.langchain4j.data.document.splitter.DocumentBySentenceSplitter;

/**
 * A document splitter that splits documents into chunks based on sentence boundaries.
 */
public class SentenceSplitter extends AbstractDocumentSplitter {

    public SentenceSplitter(int chunkSize, int chunkOverlap) {
        super(chunkSize, chunkOverlap);
    }

    @Override
    protected String getSplitter() {
        return "SentenceSplitter";
    }

    @Override
    protected String getSplitterType() {
        return "sentence";
    }

    @Override
    protected void setDocumentSplitter() {
        // Both limits are character counts, since no token estimator is given.
        this.documentSplitter = new DocumentBySentenceSplitter(chunkSize, chunkOverlap);
    }
}
