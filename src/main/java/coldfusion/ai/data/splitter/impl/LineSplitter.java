/*
 * Wraps the langchain4j line splitter in the shared base class; setDocumentSplitter builds it from
 * the chunk size and overlap that the constructor stored through the base.
 */
package coldfusion.ai.data.splitter.impl;

import coldfusion.ai.data.splitter.AbstractDocumentSplitter;

import dev.langchain4j.data.document.splitter.DocumentByLineSplitter;

/**
 * A document splitter that splits documents into chunks based on line boundaries.
 */
public class LineSplitter extends AbstractDocumentSplitter {

    public LineSplitter(int chunkSize, int chunkOverlap) {
        super(chunkSize, chunkOverlap);
    }

    @Override
    protected String getSplitter() {
        return "LineSplitter";
    }

    @Override
    protected String getSplitterType() {
        return "line";
    }

    @Override
    protected void setDocumentSplitter() {
        // With no token estimator passed, chunk size and overlap are character counts, not line
        // counts.
        this.documentSplitter = new DocumentByLineSplitter(chunkSize, chunkOverlap);
    }
}
