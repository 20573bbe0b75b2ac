package coldfusion.ai.batch;

/**
 * Generic batch item interface.
 *
 * Type-safe wrapper for items that can be processed in batches.
 *
 */
public interface BatchItem<T> {

    /**
     * Get the unique identifier for this item
     *
     * @return Item identifier
     */
    String getIdentifier();

    /**
     * Get the item data
     *
     * @return Item data
     */
    T getData();

    /**
     * Set the item data (for processor output)
     *
     * @param data Item data
     */
    void setData(T data);

    /**
     * Check if this item has been processed successfully
     *
     * @return true if processed, false otherwise
     */
    default boolean isProcessed() {
        return getData() != null;
    }
}
