package coldfusion.ai.batch;

/**
 * Generic item processor
 *
 */
@FunctionalInterface
public interface BatchItemProcessor<I extends BatchItem<?>, O extends BatchItem<?>> {

    /**
     * Process an item
     *
     * @param item Input item
     * @return Processed item (can be same object, new object, or null to filter out)
     * @throws Exception If processing fails
     */
    O process(I item) throws Exception;
}
