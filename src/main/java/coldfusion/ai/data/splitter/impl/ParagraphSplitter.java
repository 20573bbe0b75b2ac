/*
 * Wraps the langchain4j paragraph splitter in the shared base class, which keeps the chunk size
 * and overlap that setDocumentSplitter later reads to build it.
 */
package coldfusion.ai.data.splitter.impl;

import coldfusion.ai.data.splitter.AbstractDocumentSplitter;

import dev.langchain4j.data.document.splitter.DocumentByParagraphSplitter;

/**
 * A document splitter that splits documents into chunks based on paragraph boundaries.
 */
public class ParagraphSplitter extends AbstractDocumentSplitter {

    public ParagraphSplitter(int chunkSize, int chunkOverlap) {
        super(chunkSize, chunkOverlap);
    }

    @Override
    protected String getSplitter() {
        return "ParagraphSplitter";
    }

    @Override
    protected String getSplitterType() {
        return "paragraph";
    }

    @Override
    protected void setDocumentSplitter() {
        // Limits count characters, not paragraphs, so a size of 500 means chunks of at most about
        // 500 characters.
        this.documentSplitter = new DocumentByParagraphSplitter(chunkSize, chunkOverlap);
    }
}
