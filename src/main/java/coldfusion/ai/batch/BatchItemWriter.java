package coldfusion.ai.batch;

import java.util.List;

/**
 * Generic item writer
 *
 */
@FunctionalInterface
public interface BatchItemWriter<T extends BatchItem<?>> {

    /**
     * Write a chunk of items
     *
     * @param items Items to write
     * @throws Exception If write fails
     */
    void write(List<T> items) throws Exception;
}
