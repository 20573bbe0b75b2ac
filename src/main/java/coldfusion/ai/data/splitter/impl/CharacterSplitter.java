/*
 * Wraps the langchain4j character splitter in the shared base class: the constructor hands chunk
 * size and overlap to the base, and setDocumentSplitter builds the library splitter from those
 * inherited values.
 */
package coldfusion.ai.data.splitter.impl;

import coldfusion.ai.data.splitter.AbstractDocumentSplitter;

import dev.langchain4j.data.document.splitter.DocumentByCharacterSplitter;

/**
 * A document splitter that splits documents into chunks based on character count.
 */
public class CharacterSplitter extends AbstractDocumentSplitter {

    public CharacterSplitter(int chunkSize, int chunkOverlap) {
        super(chunkSize, chunkOverlap);
    }

    @Override
    protected String getSplitter() {
        return "CharacterSplitter";
    }

    @Override
    protected String getSplitterType() {
        return "character";
    }

    @Override
    protected void setDocumentSplitter() {
        // Both limits count characters, since no token estimator is passed.
        this.documentSplitter = new DocumentByCharacterSplitter(chunkSize, chunkOverlap);
    }
}
