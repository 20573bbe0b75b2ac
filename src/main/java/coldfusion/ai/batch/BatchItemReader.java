package coldfusion.ai.batch;

/**
 * Generic item reader
 *
 */
@FunctionalInterface
public interface BatchItemReader<T extends BatchItem<?>> {

    /**
     * Read the next item
     *
     * @return Next item or null when done
     * @throws Exception If read fails
     */
    T read() throws Exception;
}
