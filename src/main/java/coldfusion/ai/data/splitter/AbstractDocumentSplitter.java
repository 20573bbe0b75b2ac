/*
 * Provides the shared machinery for document splitters: argument checks, lazy creation of the
 * underlying LangChain4j splitter, close tracking and running statistics. Subclasses supply the
 * type, a name used as the logging source, and setDocumentSplitter, which checkSplitter runs on
 * first use rather than at construction. Batch splits go through splitInternal, which updates the
 * atomic counters that getStats later reads. close only sets a flag, after which batch splits
 * fail.
 */
package coldfusion.ai.data.splitter;

import coldfusion.ai.data.adapter.LangChain4jAdapter;
import coldfusion.ai.data.document.CFDocument;
import coldfusion.ai.data.document.CFTextSegment;
import coldfusion.ai.rag.exception.DocumentSplittingException;
import coldfusion.ai.rag.exception.RAGException;
import coldfusion.ai.rag.logging.RAGLogger;
import coldfusion.runtime.Struct;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public abstract class AbstractDocumentSplitter implements InternalDocumentSplitter {
    /**
     * Both names are filled from the abstract getters during construction and then stay fixed;
     * SPLITTER is the source tag on every log call.
     */
    public final String SPLITTER_TYPE;
    public final String SPLITTER;
    protected final int chunkSize;
    protected final int chunkOverlap;

    /**
     * The counters are atomic and add up across all calls for the life of the instance; nothing
     * here resets them.
     */
    protected final AtomicBoolean closed = new AtomicBoolean(false);
    protected final AtomicLong totalDocumentsProcessed = new AtomicLong(0);
    protected final AtomicLong totalSegmentsCreated = new AtomicLong(0);
    protected final AtomicLong totalCharactersProcessed = new AtomicLong(0);

    protected dev.langchain4j.data.document.DocumentSplitter documentSplitter;
    protected volatile long lastOperationDuration = 0;


    public AbstractDocumentSplitter(int chunkSize, int chunkOverlap) {
        validateConfiguration(chunkSize, chunkOverlap);
        this.chunkSize = chunkSize;
        this.chunkOverlap = chunkOverlap;
        this.SPLITTER_TYPE = getSplitterType();
        this.SPLITTER = getSplitter();
        RAGLogger.logInfo(SPLITTER, "INIT", "SPLITTER_INITIALIZED", chunkSize, chunkOverlap, 0);
    }

    /**
     * chunkSize must lie between 1 and 100000 inclusive, and the overlap must be strictly smaller.
     * With chunkSize 500, an overlap of 500 is rejected and an overlap of 499 is accepted.
     */
    protected void validateConfiguration(int chunkSize, int chunkOverlap) {
        if (chunkSize < 1 || chunkSize > 100000) {
            throw new IllegalArgumentException("chunkSize must be between 1 and 100000, got: " + chunkSize);
        }
        if (chunkOverlap < 0 || chunkOverlap >= chunkSize) {
            throw new IllegalArgumentException("chunkOverlap must be non-negative and less than chunkSize, got: " + chunkOverlap);
        }
    }

    @Override
    public List<CFTextSegment> splitDocument(CFDocument document) {
        checkSplitter();
        return LangChain4jAdapter.splitDocument(document, documentSplitter, getSplitterType(), chunkOverlap);
    }

    /**
     * Internal method accepting List for wrapper usage
     */
    @Override
    public List<CFTextSegment> splitInternal(List<CFDocument> documents) {
        // These checks run before the try block, so their IllegalStateException reaches the caller
        // unwrapped.
        checkNotClosed();
        checkSplitter();

        if (documents == null || documents.isEmpty()) {
            throw new DocumentSplittingException(RAGException.getMessage("SPLIT_NULL_DOCUMENTS"));
        }

        long startTime = System.currentTimeMillis();
        RAGLogger.logInfo(SPLITTER, "SPLIT", "SPLITTER_SPLIT_START", documents.size());

        try {
            // If the adapter throws, none of the counters below are touched, so the statistics
            // reflect only completed batches.
            List<CFTextSegment> segments = LangChain4jAdapter.splitDocuments(documents, documentSplitter, SPLITTER_TYPE, chunkOverlap);

            // Update statistics
            totalDocumentsProcessed.addAndGet(documents.size());
            totalSegmentsCreated.addAndGet(segments.size());

            // Calculate total characters processed
            long totalChars = documents.stream()
                    .mapToLong(doc -> doc.getText().length())
                    .sum();
            totalCharactersProcessed.addAndGet(totalChars);

            long duration = System.currentTimeMillis() - startTime;
            lastOperationDuration = duration;
            // The logged ratio is segments per document for this batch only; for example, 10
            // segments from 4 documents logs 2.50.
            RAGLogger.logInfo(SPLITTER, "SPLIT", "SPLITTER_SPLIT_COMPLETE", documents.size(), segments.size(), duration, String.format("%.2f", (double) segments.size() / documents.size()));

            return segments;
        } catch (Exception e) {
            long duration = System.currentTimeMillis() - startTime;
            RAGLogger.logError(SPLITTER, "SPLIT", "SPLITTER_SPLIT_ERROR", e, duration, e.getMessage());
            throw new RuntimeException(RAGException.getMessage("SPLIT_FAILED", e.getMessage()), e);
        }
    }

    private void checkNotClosed() {
        if (closed.get()) {
            throw new IllegalStateException(RAGException.getMessage("SPLIT_CLOSED"));
        }
    }

    @Override
    public void close() {
        // compareAndSet lets only the first close log; every later call returns at once.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        RAGLogger.logDebug(SPLITTER, "CLOSE", "SPLITTER_CLOSED");
    }

    private void checkSplitter() {
        // Lazily create the splitter on first use
        if (documentSplitter == null) {
            setDocumentSplitter();
        }

        // A splitter that is still null after the subclass hook has run means the hook assigned
        // nothing, and this is reported as SPLITTER_NULL.
        if (documentSplitter == null) {
            throw new IllegalStateException(RAGException.getMessage("SPLITTER_NULL"));
        }
    }

    @Override
    public Struct getStats() {
        Struct stats = new Struct();
        long totalDocs = totalDocumentsProcessed.get();
        long totalSegs = totalSegmentsCreated.get();
        long totalChars = totalCharactersProcessed.get();
        stats.put("totalDocuments", totalDocs);
        stats.put("totalSegments", totalSegs);
        // Both averages guard against division by zero. For example, 4 documents giving 10
        // segments over 5000 characters report 2.5 segments per document and 500.0 characters per
        // segment, while an unused splitter reports 0.0 for both.
        stats.put("avgSegmentsPerDoc", totalDocs > 0 ? (double) totalSegs / totalDocs : 0.0);
        stats.put("avgChunkSize", totalSegs > 0 ? (double) totalChars / totalSegs : 0.0);
        stats.put("totalCharactersProcessed", totalChars);
        stats.put("lastOperationDuration", lastOperationDuration);
        stats.put("chunkSize", chunkSize);
        stats.put("chunkOverlap", chunkOverlap);
        stats.put("type", SPLITTER_TYPE);
        return stats;
    }

    protected abstract void setDocumentSplitter();

    protected abstract String getSplitterType();

    protected abstract String getSplitter();

}
