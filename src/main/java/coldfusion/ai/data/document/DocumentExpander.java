package coldfusion.ai.data.document;

import java.util.ArrayList;
import java.util.List;

/**
 * A utility for expanding MultiDocument containers into individual documents.
 * <p>
 * A {@link MultiDocument} is expanded one level deep into its contained
 * documents; any other document is kept as a single entry.
 *
 * <p>
 * <strong>Usage:</strong>
 * </p>
 * 
 * <pre>{@code
 * List<CFDocument> results = new ArrayList<>();
 * for (CFDocument doc : loadedDocuments) {
 *     DocumentExpander.addExpanded(results, doc);
 * }
 * }</pre>
 * 
 * @see coldfusion.ai.data.document.MultiDocument
 */
public final class DocumentExpander {

    private DocumentExpander() {
        // Utility class - no instantiation
    }

    /**
     * Holds statistics about document processing,
     * especially after processing an archive.
     */
    public static class DocStatistics {
        private final int processed;
        private final int skipped;
        private final int failed;
        private final long totalBytesProcessed;

        /**
         * Instances are immutable and can only be created through of() or empty().
         */
        private DocStatistics(int processed, int skipped, int failed, long totalBytesProcessed) {
            this.processed = processed;
            this.skipped = skipped;
            this.failed = failed;
            this.totalBytesProcessed = totalBytesProcessed;
        }

        public int getProcessed() {
            return processed;
        }

        public int getSkipped() {
            return skipped;
        }

        public int getFailed() {
            return failed;
        }

        public long getTotalBytesProcessed() {
            return totalBytesProcessed;
        }

        /**
         * Skipped and failed entries count toward the total. For example, 3 processed, 1 skipped
         * and 2 failed gives 6.
         */
        public int getTotal() {
            return processed + skipped + failed;
        }

        public static DocStatistics of(int processed, int skipped, int failed, long totalBytesProcessed) {
            return new DocStatistics(processed, skipped, failed, totalBytesProcessed);
        }

        public static DocStatistics empty() {
            return new DocStatistics(0, 0, 0, 0);
        }

        @Override
        public String toString() {
            return String.format("ArchiveStatistics{processed=%d, skipped=%d, failed=%d, total=%d}",
                    processed, skipped, failed, getTotal());
        }
    }

    /**
     * Expands a single document one level deep.
     * <p>
     * If the input document is a {@link MultiDocument}, its list of contained
     * documents is returned. If the input is any other type of CFDocument,
     * a new list containing only that single document is returned.
     *
     * @param document The document to expand. Can be any type.
     * @return A new {@code List<CFDocument>}. This list will be empty if the input
     *         document is null.
     */
    public static List<CFDocument> expand(CFDocument document) {
        // A fresh list is returned on every call, so callers may change it without touching the
        // source document.
        List<CFDocument> result = new ArrayList<>();
        if (document == null) {
            return result;
        }

        // Only one level is flattened. A nested MultiDocument among the children stays as a single
        // entry here.
        if (document instanceof MultiDocument) {
            // If it's a MultiDocument, add all of its children to the list.
            result.addAll(((MultiDocument) document).getDocuments());
        } else {
            // Otherwise, just add the single document.
            result.add(document);
        }

        return result;
    }

    /**
     * Adds the expanded documents into an existing target list.
     * <p>
     * It handles both MultiDocument and single documents in one call and
     * modifies the list in place.
     * <p>
     * It also returns a {@link DocStatistics} record, which is read from the
     * metadata if the source document was an archive summary.
     * 
     * @param targetList The list to add the expanded documents to. If null,
     *                   nothing is added.
     * @param document   The document to expand and add.
     * @return DocStatistics from the archive metadata if the source was an
     *         archive summary, otherwise the count and size of the added documents.
     */
    public static DocStatistics addExpanded(List<CFDocument> targetList, CFDocument document) {
        // A null document adds nothing and counts nothing, even when targetList is given.
        if (document == null) {
            return DocStatistics.empty();
        }

        // Children are added before the statistics are chosen. An archive summary still adds its
        // children, but reports the counts stored in its metadata rather than subDocs.size().
        if (document instanceof MultiDocument) {
            List<CFDocument> subDocs = ((MultiDocument) document).getDocuments();
            // A null targetList skips the adding but still returns statistics, so this method can
            // also be used just to measure.
            if (targetList != null) {
                targetList.addAll(subDocs);
            }

            if (isArchiveSummary(document)) {
                return getArchiveStatistics(document);
            } else {
                return DocStatistics.of(subDocs.size(), 0, 0, calculateTotalBytes(document));
            }
        }

        // If it's a single document, add it directly.
        if (targetList != null) {
            targetList.add(document);
        }

        return DocStatistics.of(1, 0, 0, calculateTotalBytes(document));
    }

    /**
     * Checks if a document is an archive summary by looking for a specific metadata
     * flag.
     *
     * @param document The document to check.
     * @return true if the document is marked as an archive summary.
     */
    private static boolean isArchiveSummary(CFDocument document) {
        if (document.getMetadata() == null) {
            return false;
        }
        Object archiveSummary = document.getMetadata().get("archiveSummary");
        // Only a real Boolean true marks an archive summary. A string "true" or any other value
        // counts as not a summary.
        return Boolean.TRUE.equals(archiveSummary);
    }

    /**
     * Extracts detailed statistics from an archive summary document's metadata.
     * 
     * @param document The archive summary document.
     * @return Detailed statistics, or empty statistics if the document is null.
     */
    public static DocStatistics getArchiveStatistics(CFDocument document) {
        // With no metadata every field falls back to zero, the same as empty().
        if (document == null || document.getMetadata() == null) {
            return DocStatistics.empty();
        }
        int processed = getIntFromMetadata(document, "archiveEntriesProcessed");
        int skipped = getIntFromMetadata(document, "archiveSkipped");
        int failed = getIntFromMetadata(document, "archiveFailed");
        // Bytes are read as a long, so a large size is not cut down to int range the way the
        // counts are.
        Object totalBytes = document.getMetadata().get("totalBytesProcessed");
        return DocStatistics.of(processed, skipped, failed,
                totalBytes instanceof Number ? ((Number) totalBytes).longValue() : 0L);

    }

    /**
     * This is only called once metadata is known to be non-null. A missing or non-numeric value
     * gives 0, and intValue() cuts off fractions, so 2.9 becomes 2.
     */
    private static int getIntFromMetadata(CFDocument document, String key) {
        Object value = document.getMetadata().get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return 0;
    }

    private static int getProcessedCount(CFDocument document) {
        return getArchiveStatistics(document).getProcessed();
    }

    /**
     * Calculates the total content size in bytes.
     * <p>
     * For archives the value is taken from metadata instead of summing up the
     * content of all child documents.
     *
     * @param document The document to measure.
     * @return The total size in bytes.
     */
    public static long calculateTotalBytes(CFDocument document) {
        if (document == null) {
            return 0;
        }

        // Use metadata for archives.
        if (isArchiveSummary(document)) {
            if (document.getMetadata() != null) {
                Object totalBytes = document.getMetadata().get("totalBytesProcessed");
                if (totalBytes instanceof Number) {
                    return ((Number) totalBytes).longValue();
                }
            }
            // Without a numeric totalBytesProcessed, the summary's own length is used instead of
            // summing its children.
            return document.getLength(); // Fallback to the document length if metadata is missing.
        }

        // For regular MultiDocument, sum the sizes of all children.
        if (document instanceof MultiDocument) {
            // The sum is not recursive. A nested MultiDocument adds only its own getLength().
            return ((MultiDocument) document).getDocuments().stream()
                    .mapToLong(CFDocument::getLength)
                    .sum();
        }

        // For a single document, return its length.
        return document.getLength();
    }

    /**
     * Gets the count of individual documents contained within the given document.
     *
     * @param document The document to count.
     * @return 0 for null, the processed count for an archive summary, the child
     *         count for a MultiDocument, and 1 for a single document.
     */
    public static int getDocumentCount(CFDocument document) {
        if (document == null) {
            return 0;
        }
        // For an archive summary, the count comes from archiveEntriesProcessed. It can differ from
        // the number of children actually held.
        if (isArchiveSummary(document)) {
            return getProcessedCount(document); // Get the count from the summary metadata.
        }
        if (document instanceof MultiDocument) {
            return ((MultiDocument) document).getDocumentCount();
        }
        return 1;
    }

}
