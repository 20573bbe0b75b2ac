package coldfusion.ai.data.document;

import java.util.HashMap;
import java.util.Map;

/**
 * Immutable text segment (a chunk of a CFDocument) with its metadata.
 * <p>
 * Counterpart of the LangChain4j TextSegment: text plus a metadata map.
 */
public class CFTextSegment {

    private final String text;
    private final Map<String, Object> metadata;

    /**
     * Create a segment with text and optional metadata.
     *
     * @param text     Segment text
     * @param metadata Segment metadata (can be null)
     */
    public CFTextSegment(String text, Map<String, Object> metadata) {
        this.text = text;
        this.metadata = metadata != null ? new HashMap<>(metadata) : new HashMap<>();
    }

    /**
     * Create a segment with text only.
     *
     * @param text Segment text
     */
    public CFTextSegment(String text) {
        this(text, null);
    }

    /**
     * @return Segment text
     */
    public String getText() {
        return text;
    }

    /**
     * @return Defensive copy of metadata
     */
    public Map<String, Object> getMetadata() {
        return new HashMap<>(metadata);
    }

    @Override
    public String toString() {
        return "CFTextSegment{textLength=" + (text != null ? text.length() : 0) + ", metadata=" + metadata + '}';
    }
}
