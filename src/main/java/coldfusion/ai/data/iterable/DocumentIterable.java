/*
 * Adapts a DocumentIterator for CFML iteration, turning each CFDocument into a Struct as it is
 * read. The object is its own iterator, so it allows a single pass. The underlying iterator is
 * closed once, either the first time hasNext reports exhaustion or through close. getObject
 * returns a preview array rather than documents, and size reports the iterator's estimated total.
 */
package coldfusion.ai.data.iterable;

import coldfusion.ai.data.loader.DocumentIterator;
import coldfusion.ai.rag.exception.RAGException;
import coldfusion.ai.util.CFTypeConverter;
import coldfusion.ai.util.StructBuilder;
import coldfusion.runtime.Array;
import coldfusion.runtime.CFIterable;
import coldfusion.runtime.Struct;

import java.util.Iterator;
import java.util.logging.Logger;

public class DocumentIterable implements CFIterable<Struct>, Iterator<Struct> {

    private static final Logger LOGGER = Logger.getLogger(DocumentIterable.class.getName());

    private final DocumentIterator documentIterator;
    private final Array previewArray;
    /**
     * Read and written only inside the synchronized closeIterator, which makes the close run at
     * most once.
     */
    private boolean closed = false;

    public DocumentIterable(DocumentIterator documentIterator) {
        if (documentIterator == null) {
            throw new IllegalArgumentException(RAGException.getMessage("DOCUMENT_ITERATOR_NULL"));
        }
        this.documentIterator = documentIterator;
        this.previewArray = new Array();

        // The preview gets one summary struct only when the estimate is positive; otherwise it
        // stays an empty array.
        long estimatedTotal = documentIterator.getEstimatedTotal();
        if (estimatedTotal > 0) {
            previewArray.add(
                    StructBuilder.builder()
                            .put("info", "DocumentIterable")
                            .put("estimatedTotal", estimatedTotal)
                            .put("status", "Ready for iteration")
                            .build()
            );
        }
    }

    public Iterator<Struct> iterator() {
        // Returning this means a second loop continues from the current position instead of
        // starting again.
        return this;
    }

    public boolean canGetSize() {
        // Always true, but size is only an estimate and may differ from the number of items next
        // actually yields.
        return true;
    }

    public Object getObject() {
        return previewArray;
    }

    public int size() {
        long estimated = documentIterator.getEstimatedTotal();
        // Capped to fit in an int: an estimate of 3000000000 becomes 2147483647.
        return estimated > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) estimated;
    }

    @Override
    public boolean hasNext() {
        boolean hasNext = documentIterator.hasNext();

        // Closes automatically at the end of the data; any later false result calls closeIterator
        // again, which then returns early.
        if (!hasNext) {
            closeIterator();
        }

        return hasNext;
    }

    @Override
    public Struct next() {
        // There is no hasNext guard here, so calling next past the end gives whatever the
        // underlying next does.
        return CFTypeConverter.cfDocumentToStruct(documentIterator.next());
    }

    public boolean close() {
        return closeIterator();
    }

    private synchronized boolean closeIterator() {
        // A false result can mean the iterator was already closed or that closing it failed.
        if (closed) {
            return false;
        }

        try {
            if (documentIterator != null) {
                documentIterator.close();
                // The counts are read after close, so they reflect the final totals.
                LOGGER.fine("Document iterator closed. " +
                        "Loaded: " + documentIterator.getLoadedCount() + ", " +
                        "Failed: " + documentIterator.getFailedCount());
            }
            closed = true;
            return true;
        } catch (Exception e) {
            LOGGER.warning("Error closing document iterator: " + e.getMessage());
            // Marked closed even on failure, so a failed close is never retried.
            closed = true;
            return false;
        }
    }
}
