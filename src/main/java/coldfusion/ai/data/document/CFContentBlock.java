package coldfusion.ai.data.document;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Immutable content block of a multi-modal CFDocument (for example an image
 * extracted from a PDF), built with {@link #builder()}.
 *
 * @see ContentType
 */
public class CFContentBlock {

    private final ContentType type;
    private final Object content;
    private final int sequenceNumber;
    private final Map<String, Object> metadata;

    private CFContentBlock(Builder builder) {
        this.type = builder.type != null ? builder.type : ContentType.UNKNOWN;
        this.content = builder.content;
        this.sequenceNumber = builder.sequenceNumber;
        this.metadata = Collections.unmodifiableMap(new HashMap<>(builder.metadata));
    }

    /**
     * @return Content type of this block
     */
    public ContentType getType() {
        return type;
    }

    /**
     * @return Block content (may be null when the content lives elsewhere, e.g. an image file named in metadata)
     */
    public Object getContent() {
        return content;
    }

    /**
     * @return 1-based position of this block within its document
     */
    public int getSequenceNumber() {
        return sequenceNumber;
    }

    /**
     * @return Unmodifiable block metadata
     */
    public Map<String, Object> getMetadata() {
        return metadata;
    }

    /**
     * Create a new content block builder.
     *
     * @return Builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for CFContentBlock instances.
     */
    public static class Builder {
        private ContentType type;
        private Object content;
        private int sequenceNumber;
        private final Map<String, Object> metadata = new HashMap<>();

        public Builder type(ContentType type) {
            this.type = type;
            return this;
        }

        public Builder content(Object content) {
            this.content = content;
            return this;
        }

        public Builder sequenceNumber(int sequenceNumber) {
            this.sequenceNumber = sequenceNumber;
            return this;
        }

        public Builder addMetadata(String key, Object value) {
            this.metadata.put(key, value);
            return this;
        }

        public CFContentBlock build() {
            return new CFContentBlock(this);
        }
    }

    @Override
    public String toString() {
        return "CFContentBlock{type=" + type + ", sequenceNumber=" + sequenceNumber + ", metadata=" + metadata + '}';
    }
}
