package coldfusion.ai.rag.content;

import coldfusion.ai.data.document.CFTextSegment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * CFDefaultContent - Default implementation of CFContent
 *
 * Immutable implementation representing retrieved document content.
 * Stores text segment and metadata.
 */
public class CFDefaultContent implements CFContent {

    private final CFTextSegment textSegment;
    private final Map<String, Object> metadata;

    /**
     * Creates content with text segment and metadata.
     *
     * @param textSegment The text segment containing document content
     * @param metadata Metadata associated with the content
     */
    public CFDefaultContent(CFTextSegment textSegment, Map<String, Object> metadata) {
        if (textSegment == null) {
            throw new IllegalArgumentException("textSegment must not be null");
        }
        this.textSegment = textSegment;
        this.metadata = metadata != null ? Collections.unmodifiableMap(new HashMap<>(metadata)) : Collections.emptyMap();
    }

    /**
     * Creates content with just a text segment (no metadata).
     *
     * @param textSegment The text segment
     */
    public CFDefaultContent(CFTextSegment textSegment) {
        this(textSegment, null);
    }

    /**
     * Creates content from just text (convenience constructor).
     *
     * @param text The document text
     */
    public CFDefaultContent(String text) {
        this(new CFTextSegment(text));
    }

    @Override
    public CFTextSegment textSegment() {
        return textSegment;
    }

    @Override
    public Map<String, Object> metadata() {
        return metadata;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof CFContent)) return false;
        CFContent that = (CFContent) o;
        return Objects.equals(textSegment, that.textSegment());
    }

    @Override
    public int hashCode() {
        return Objects.hash(textSegment);
    }

    @Override
    public String toString() {
        return "CFDefaultContent{textSegment=" + textSegment + ", metadata=" + metadata + "}";
    }
}
