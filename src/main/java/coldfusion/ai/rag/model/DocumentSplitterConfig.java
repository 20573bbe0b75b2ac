package coldfusion.ai.rag.model;

import lombok.Getter;
import lombok.Setter;

/**
 * Document splitter settings. Defaults are those of the RAG pipeline
 * (recursive splitter, 1000 characters, 200 overlap).
 */
@Getter
@Setter
public class DocumentSplitterConfig {
    private String splitterType = "recursive";
    private int chunkSize = 1000;
    private int chunkOverlap = 200;
    private String[] separators;
    private String regexPattern;
}
