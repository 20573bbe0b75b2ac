/*
 * Adapts an InternalDocumentSplitter to the Array-based DocumentSplitter interface. It converts
 * the runtime Array into a document list and turns the resulting segments back into an Array.
 * Configuration and close calls are passed straight to the delegate.
 */
package coldfusion.ai.data.splitter;

import coldfusion.ai.data.document.CFDocument;
import coldfusion.ai.data.document.CFTextSegment;
import coldfusion.ai.rag.exception.DocumentSplittingException;
import coldfusion.ai.rag.exception.RAGException;
import coldfusion.ai.util.CFTypeConverter;
import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;

import java.util.List;

public class DocumentSplitterWrapper implements DocumentSplitter {
    private final InternalDocumentSplitter delegate;

    public DocumentSplitterWrapper(InternalDocumentSplitter delegate) {
        if (delegate == null) {
            throw new IllegalArgumentException(RAGException.getMessage("DELEGATE_NULL", "splitter"));
        }
        this.delegate = delegate;
    }

    @Override
    public Array split(Array documents) {
        // Empty input is rejected here, before any conversion, with the same message the delegate
        // uses.
        if (documents == null || documents.size() == 0) {
            throw new DocumentSplittingException(RAGException.getMessage("SPLIT_NULL_DOCUMENTS"));
        }

        try {
            List<CFDocument> cfDocuments = CFTypeConverter.arrayToDocumentList(documents);
            List<CFTextSegment> segments = delegate.splitInternal(cfDocuments);
            return CFTypeConverter.segmentListToArray(segments);

        } catch(IllegalStateException e) {
            throw e; // Re-throw as-is
        } catch (Exception e) {
            throw new RuntimeException(RAGException.getMessage("SPLIT_FAILED", e.getMessage()), e);
        }
    }

    @Override
    public Struct getConfiguration() {
        return delegate.getStats();
    }

    @Override
    public void close() {
        delegate.close();
    }
}
