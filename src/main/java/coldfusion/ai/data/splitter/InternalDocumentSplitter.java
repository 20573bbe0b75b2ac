package coldfusion.ai.data.splitter;

import coldfusion.ai.data.document.CFDocument;
import coldfusion.ai.data.document.CFTextSegment;
import coldfusion.runtime.Struct;

import java.util.List;

public interface InternalDocumentSplitter extends AutoCloseable {
    /**
     * Splits a list of documents into text segments.
     */
    List<CFTextSegment> splitInternal(List<CFDocument> documents);

    /**
     * Splits a single document into text segments.
     */
    List<CFTextSegment> splitDocument(CFDocument document);

    Struct getStats();

    @Override
    void close();
}
