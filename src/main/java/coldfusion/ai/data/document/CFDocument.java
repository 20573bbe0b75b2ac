package coldfusion.ai.data.document;

import coldfusion.runtime.ExceptionScope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Immutable document wrapper with builder pattern.
 * <p>
 * Document representation holding text, metadata, optional content blocks and
 * error information.
 */
public class CFDocument {

    private final String text;
    private final Map<String, Object> metadata;
    private final List<CFContentBlock> contentBlocks;
    private final boolean hasError;
    private final ExceptionScope errorTrace;

    /**
     * Create a document with text and optional metadata.
     *
     * @param text     Document text
     * @param metadata Document metadata (can be null)
     */
    public CFDocument(String text, Map<String, Object> metadata) {
        this.text = text;
        this.metadata = metadata != null ? new HashMap<>(metadata) : new HashMap<>();
        this.contentBlocks = Collections.emptyList();
        this.hasError = false;
        this.errorTrace = null;
    }

    /**
     * Create a document with text only.
     *
     * @param text Document text
     */
    public CFDocument(String text) {
        this(text, new HashMap<>());
    }

    /**
     * Internal constructor for builder.
     */
    private CFDocument(String text, Map<String, Object> metadata,
            List<CFContentBlock> contentBlocks,
            boolean hasError, ExceptionScope errorTrace) {
        this.text = text;
        this.metadata = metadata != null ? new HashMap<>(metadata) : new HashMap<>();
        this.contentBlocks = contentBlocks != null
                ? Collections.unmodifiableList(new ArrayList<>(contentBlocks))
                : Collections.emptyList();
        this.hasError = hasError;
        this.errorTrace = errorTrace;
    }

    /**
     * Static factory method.
     *
     * @param text Document text
     * @return New CFDocument instance
     */
    public static CFDocument from(String text) {
        return new CFDocument(text);
    }

    /**
     * Static factory method.
     *
     * @param text     Document text
     * @param metadata Document metadata (can be null)
     * @return New CFDocument instance
     */
    public static CFDocument from(String text, Map<String, Object> metadata) {
        return new CFDocument(text, metadata);
    }

    /**
     * @return Document text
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

    /**
     * Get single metadata field (convenience).
     *
     * @param key Metadata key
     * @return Metadata value or null
     */
    public Object getMetadata(String key) {
        return metadata.get(key);
    }

    /**
     * Check if metadata contains key.
     *
     * @param key Metadata key
     * @return true if key exists
     */
    public boolean hasMetadata(String key) {
        return metadata.containsKey(key);
    }

    /**
     * @return true if document contains error traces
     */
    public boolean hasError() {
        return hasError;
    }

    /**
     * @return Error trace scope if present, null otherwise
     */
    public ExceptionScope getErrorTrace() {
        return errorTrace;
    }

    // multi-modal methods

    /**
     * Check if this document contains multi-modal content blocks.
     *
     * @return true if document has content blocks
     */
    public boolean isMultiModal() {
        return !contentBlocks.isEmpty();
    }

    /**
     * Get all content blocks in this document.
     *
     * @return Unmodifiable list of content blocks (empty if none)
     */
    public List<CFContentBlock> getContentBlocks() {
        return contentBlocks;
    }

    /**
     * Get content blocks of a specific type.
     *
     * @param type Content type to filter by
     * @return List of matching content blocks
     */
    public List<CFContentBlock> getContentBlocksByType(ContentType type) {
        if (type == null || contentBlocks.isEmpty()) {
            return Collections.emptyList();
        }

        return contentBlocks.stream()
                .filter(block -> block.getType() == type)
                .collect(Collectors.collectingAndThen(
                        Collectors.toList(),
                        Collections::unmodifiableList));
    }

    /**
     * Get the number of content blocks.
     *
     * @return Content block count
     */
    public int getContentBlockCount() {
        return contentBlocks.size();
    }

    /**
     * Create a new document builder.
     *
     * @return Builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * @return Text length (character count)
     */
    public long getLength() {
        return getText().length();
    }

    /**
     * @return Total byte processed (character count)
     */
    public long getTotalByteProcessed() {
        return getText().length();
    }

    /**
     * Builder for creating CFDocument instances with multi-modal support.
     */
    public static class Builder {
        private String text;
        private Map<String, Object> metadata = new HashMap<>();
        private List<CFContentBlock> contentBlocks = new ArrayList<>();
        private boolean hasError = false;
        private ExceptionScope errorTrace = null;

        /**
         * Set the document text.
         *
         * @param text Document text
         * @return This builder
         */
        public Builder text(String text) {
            this.text = text;
            return this;
        }

        /**
         * Set the metadata map.
         *
         * @param metadata Metadata map
         * @return This builder
         */
        public Builder metadata(Map<String, Object> metadata) {
            this.metadata = metadata != null ? new HashMap<>(metadata) : new HashMap<>();
            return this;
        }

        /**
         * Add a single metadata entry.
         *
         * @param key   Metadata key
         * @param value Metadata value
         * @return This builder
         */
        public Builder addMetadata(String key, Object value) {
            this.metadata.put(key, value);
            return this;
        }

        /**
         * Add a content block to this document.
         *
         * @param block Content block to add
         * @return This builder
         */
        public Builder contentBlock(CFContentBlock block) {
            if (block != null) {
                this.contentBlocks.add(block);
            }
            return this;
        }

        /**
         * Add multiple content blocks.
         *
         * @param blocks List of content blocks
         * @return This builder
         */
        public Builder contentBlocks(List<CFContentBlock> blocks) {
            if (blocks != null) {
                this.contentBlocks.addAll(blocks);
            }
            return this;
        }

        /**
         * Set error flag.
         *
         * @param hasError Error flag
         * @return This builder
         */
        public Builder hasError(boolean hasError) {
            this.hasError = hasError;
            return this;
        }

        /**
         * Set error trace scope.
         *
         * @param errorTrace Error trace scope
         * @return This builder
         */
        public Builder errorTrace(ExceptionScope errorTrace) {
            this.errorTrace = errorTrace;
            return this;
        }

        /**
         * Build the CFDocument instance.
         *
         * @return New immutable CFDocument
         */
        public CFDocument build() {
            return new CFDocument(text, metadata, contentBlocks, hasError, errorTrace);
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("CFDocument{");
        sb.append("textLength=").append(text != null ? text.length() : 0);
        sb.append(", metadata=").append(metadata);
        if (!contentBlocks.isEmpty()) {
            sb.append(", contentBlocks=").append(contentBlocks.size());
            sb.append(", multiModal=true");
        }
        sb.append('}');
        return sb.toString();
    }
}
