package coldfusion.ai.rag.content;

import coldfusion.ai.data.document.CFTextSegment;

import java.util.Map;

/**
 * CFContent Interface - ColdFusion-friendly content abstraction
 *
 * Represents a retrieved piece of content from a document store.
 */
public interface CFContent {

    /**
     * Returns the text segment containing the document content.
     *
     * @return CFTextSegment with text and metadata
     */
    CFTextSegment textSegment();

    /**
     * Returns metadata associated with this content.
     *
     * @return Map of metadata key-value pairs
     */
    Map<String, Object> metadata();

    /**
     * Returns a specific metadata value by key.
     *
     * @param key The metadata key
     * @return The metadata value, or null if not present
     */
    default Object getMetadata(String key) {
        return metadata().get(key);
    }

    /**
     * Checks if metadata contains a specific key.
     *
     * @param key The metadata key
     * @return true if key exists, false otherwise
     */
    default boolean hasMetadata(String key) {
        return metadata().containsKey(key);
    }
}
