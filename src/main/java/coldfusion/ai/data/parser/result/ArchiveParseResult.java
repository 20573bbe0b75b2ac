/*
 * Holds a snapshot of the documents produced from an archive, together with counts of the entries
 * and bytes processed. The list is copied when a result is built and again on every read, so
 * callers cannot change a built result. One factory derives the counts from the documents, and the
 * other takes them as given.
 */
package coldfusion.ai.data.parser.result;

import coldfusion.ai.data.document.CFDocument;

import java.util.ArrayList;
import java.util.List;

public final class ArchiveParseResult {
    private final List<CFDocument> documents;
    private final int entriesProcessed;
    private final long totalBytesProcessed;

    private ArchiveParseResult(List<CFDocument> documents, int entriesProcessed, long totalBytesProcessed) {
        this.documents = documents != null ? new ArrayList<>(documents) : new ArrayList<>();
        this.entriesProcessed = entriesProcessed;
        this.totalBytesProcessed = totalBytesProcessed;
    }

    /**
     * Derives both counts from the list itself: three documents of length 100, 200 and 300 give 3
     * entries and 600 bytes.
     */
    public static ArchiveParseResult of(List<CFDocument> documents) {
        long totalBytes = documents.stream().mapToLong(CFDocument::getLength).sum();
        return new ArchiveParseResult(documents, documents.size(), totalBytes);
    }

    public static ArchiveParseResult of(List<CFDocument> documents, int entriesProcessed, long totalBytesProcessed) {
        return new ArchiveParseResult(documents, entriesProcessed, totalBytesProcessed);
    }

    public static ArchiveParseResult empty() {
        return new ArchiveParseResult(new ArrayList<>(), 0, 0);
    }

    public List<CFDocument> getDocuments() {
        return new ArrayList<>(documents);
    }

    public int getEntriesProcessed() {
        return entriesProcessed;
    }

    public long getTotalBytesProcessed() {
        return totalBytesProcessed;
    }

    public boolean isEmpty() {
        return documents.isEmpty();
    }

    public int getDocumentCount() {
        return documents.size();
    }
}
