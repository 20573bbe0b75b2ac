package coldfusion.ai.data.document;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A CFDocument container that holds multiple CFDocuments, often produced from
 * a single source such as an archive.
 * 
 * @see coldfusion.ai.data.document.CFDocument
 */
public class MultiDocument extends CFDocument {

    private final List<CFDocument> documents;

    /**
     * Creates a new MultiDocument.
     *
     * @param documents The list of individual CFDocuments contained in this
     *                  container.
     * @param metadata  Additional metadata for the entire container.
     */
    public MultiDocument(List<CFDocument> documents, Map<String, Object> metadata) {
        // 1. Call the parent constructor with an empty string.
        // The documents list is the source of truth, text is always empty.
        super("", metadata);

        // 2. Store the list. If it's null, use an empty list to avoid NullPointerExceptions.
        this.documents = documents != null ? Collections.unmodifiableList(new ArrayList<>(documents))
                : Collections.emptyList();
    }

    /**
     * Creates a new MultiDocument with a pre-combined text.
     *
     * @param combinedText A pre-combined text representation.
     * @param documents    The list of individual CFDocuments.
     * @param metadata     Additional metadata.
     */
    public MultiDocument(String combinedText, List<CFDocument> documents, Map<String, Object> metadata) {
        // 1. Call the parent constructor with the combined text.
        super(combinedText, metadata);

        // 2. Store the list.
        this.documents = documents != null ? Collections.unmodifiableList(new ArrayList<>(documents))
                : Collections.emptyList();
    }

    /**
     * @return An unmodifiable list of the individual CFDocuments.
     */
    public List<CFDocument> getDocuments() {
        return this.documents;
    }

    /**
     * Convenience method to get the number of contained documents.
     *
     * @return The number of CFDocuments in this container.
     */
    public int getDocumentCount() {
        return this.documents.size();
    }

    /**
     * Checks if this MultiDocument is empty.
     * 
     * @return true if no documents are contained, false otherwise.
     */
    public boolean isEmpty() {
        return this.documents.isEmpty();
    }

    /**
     * Combines the text of all contained documents.
     * <p>
     * Uses a standard separator if more than one document exists.
     * 
     * @param documents The list of documents.
     * @return A single string of the combined text.
     */
    @SuppressWarnings("unused")
    private static String buildCombinedText(List<CFDocument> documents) {
        if (documents == null || documents.isEmpty()) {
            return "";
        }
        if (documents.size() == 1) {
            return documents.get(0).getText();
        }

        StringBuilder combined = new StringBuilder();
        for (int i = 0; i < documents.size(); i++) {
            if (i > 0) {
                combined.append("\n\n--- Next Document ---\n\n");
            }
            combined.append(documents.get(i).getText());
        }
        return combined.toString();
    }

    /**
     * Returns the aggregated length of all contained documents (in characters).
     * 
     * @return The total length of all contained documents.
     */
    @Override
    public long getLength() {
        long len = 0;
        for (CFDocument doc : documents) {
            len = len + doc.getLength();
        }
        return len;
    }

    /**
     * A MultiDocument itself does not report processed bytes.
     *
     * @return Always 0.
     */
    @Override
    public long getTotalByteProcessed() {
        return 0;
    }

    /**
     * Enriches metadata with parser usage statistics from nested documents.
     * 
     * @param documents    The list of documents
     * @param baseMetadata The base metadata to enrich
     * @return Enriched metadata
     */
    @SuppressWarnings("unused")
    private static Map<String, Object> enrichWithNestedParserStats(
            List<CFDocument> documents,
            Map<String, Object> baseMetadata) {

        if (documents == null || documents.isEmpty()) {
            return baseMetadata;
        }

        Map<String, Integer> nestedParserUsage = new HashMap<>();

        // Aggregate parser usage from nested documents
        for (CFDocument doc : documents) {
            Object parserObj = doc.getMetadata().get("parser");
            String parserType = parserObj != null ? parserObj.toString() : "unknown";

            nestedParserUsage.merge(parserType, 1, Integer::sum);
        }

        // Add to metadata
        Map<String, Object> enriched = new HashMap<>(baseMetadata);
        enriched.put("nestedParserUsage", nestedParserUsage);
        enriched.put("documentCount", documents.size());

        return enriched;
    }

    /**
     * Convenience accessor for nested parser usage map from metadata.
     * 
     * @return Map of parser types to their usage counts
     */
    @SuppressWarnings("unchecked")
    public Map<String, Integer> getNestedParserUsage() {
        Object usage = getMetadata().get("nestedParserUsage");
        if (usage instanceof Map) {
            return (Map<String, Integer>) usage;
        }
        return Collections.emptyMap();
    }

    @Override
    public String toString() {
        return String.format("MultiDocument{documentCount=%d, textLength=%d, metadata=%s}",
                getDocumentCount(),
                getText().length(),
                getMetadata());
    }
}
