/*
 * Runs a read-process-write job in chunks and returns a BatchExecutionResult with counts, timing
 * and errors. execute pulls up to chunkSize items through readChunk, passes them to
 * processChunkSequential or processChunkParallel, and hands each non-empty output list to
 * writeChunk. It repeats this until a read yields nothing or a failure stops the job. All helpers
 * update one set of counters and one error list owned by execute. A thread pool is created only
 * when the job is parallel and the configuration supplies no executor, and only that created pool
 * is shut down at the end.
 */
package coldfusion.ai.batch;

import coldfusion.log.CFLogs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Generic batch executor using chunk-based processing.
 *
 */
public class BatchExecutor {

    /**
     * Used for each of the two waits in shutdownExecutor, so shutdown can block for up to 120
     * seconds in total.
     */
    private static final int DEFAULT_EXECUTOR_SHUTDOWN_TIMEOUT_SECONDS = 60;

    /**
     * Execute batch job with chunk-based processing
     *
     * @param reader Item reader
     * @param <I> Input type
     * @param <O> Output type
     * @param processor Item processor (can be null)
     * @param writer Item writer
     * @param config Batch configuration
     * @return Execution result
     * @throws Exception If job fails
     */
    public <I extends BatchItem<?>, O extends BatchItem<?>> BatchExecutionResult execute(
            BatchItemReader<? extends I> reader,
            BatchItemProcessor<I, O> processor,
            BatchItemWriter writer,
            BatchConfiguration config) throws Exception {

        CFLogs.SERVER_LOG.info(String.format(
            "[BatchExecutor] Starting batch job: %s (chunkSize=%d, parallel=%s)",
            config.getJobName(), config.getChunkSize(), config.isParallel()));

        long startTime = System.currentTimeMillis();
        // These counters and the error list are updated only on the calling thread. In parallel
        // mode the tasks return values and the results are collected back here through futures.
        AtomicLong totalItems = new AtomicLong(0);
        AtomicLong processedItems = new AtomicLong(0);
        AtomicLong skippedItems = new AtomicLong(0);
        AtomicLong failedItems = new AtomicLong(0);
        List<BatchExecutionResult.BatchError> errors = new ArrayList<>();

        ExecutorService executor = null;
        boolean executorCreated = false;

        try {
            // Create executor for parallel processing
            if (config.isParallel()) {
                // A caller-supplied executor is borrowed. executorCreated stays false, so the
                // finally block leaves that executor running for its owner.
                if (config.getExecutorService() != null) {
                    executor = config.getExecutorService();
                    executorCreated = false;
                } else {
                    executor = Executors.newFixedThreadPool(config.getMaxThreads());
                    executorCreated = true;
                }
            }

            // Read input items in chunks
            while (true) {
                // readChunk stops at its first read exception, so each chunk adds at most one
                // reader error. Comparing the list size before and after the read turns that error
                // into exactly one failed item.
                int errorsBeforeRead = errors.size();
                List<I> inputChunk = readChunk(reader, config.getChunkSize(), totalItems, errors);
                if (errors.size() > errorsBeforeRead) {
                    failedItems.incrementAndGet(); // Reader failure
                }
                // A read error on the first item of a chunk also gives an empty chunk. The loop
                // then ends even when continueOnError is set.
                if (inputChunk.isEmpty()) {
                    break; // End of stream
                }

                // Process chunk
                List<O> outputChunk;
                if (config.isParallel() && executor != null) {
                    outputChunk = processChunkParallel(inputChunk, processor, executor,
                        processedItems, skippedItems, failedItems, errors, config);
                } else {
                    outputChunk = processChunkSequential(inputChunk, processor,
                        processedItems, skippedItems, failedItems, errors, config);
                }

                // Write output chunk
                if (!outputChunk.isEmpty()) {
                    writeChunk(outputChunk, writer, failedItems, errors, config);
                }

                // Any failure counts here, whether from reading, processing or writing. With
                // continueOnError off, the job stops after the current chunk has been written.
                if (failedItems.get() > 0 && !config.isContinueOnError()) {
                    break; // Stop on error
                }

                // Log progress every 100 items read
                if (totalItems.get() % 100 == 0) {
                    CFLogs.SERVER_LOG.debug(String.format(
                        "[BatchExecutor] Progress: %d items read, %d processed, %d skipped, %d failed",
                        totalItems.get(), processedItems.get(), skippedItems.get(), failedItems.get()));
                }
            }

            // Build result
            long endTime = System.currentTimeMillis();
            BatchExecutionResult.Status status;
            // FAILED takes precedence. When continueOnError is set, failures only lower the status
            // to COMPLETED_WITH_SKIPS, the same status that filtered-out items produce.
            if (failedItems.get() > 0 && !config.isContinueOnError()) {
                status = BatchExecutionResult.Status.FAILED;
            } else if (skippedItems.get() > 0 || failedItems.get() > 0) {
                status = BatchExecutionResult.Status.COMPLETED_WITH_SKIPS;
            } else {
                status = BatchExecutionResult.Status.COMPLETED;
            }

            BatchExecutionResult result = BatchExecutionResult.builder(config.getJobName())
                .status(status)
                .totalItems(totalItems.get())
                .processedItems(processedItems.get())
                .skippedItems(skippedItems.get())
                .failedItems(failedItems.get())
                .startTime(startTime)
                .endTime(endTime)
                .errors(errors)
                .build();

            CFLogs.SERVER_LOG.info(String.format(
                "[BatchExecutor] Completed batch job: %s - %s",
                config.getJobName(), result));

            return result;

        } finally {
            // Cleanup executor if we created it
            if (executorCreated && executor != null) {
                shutdownExecutor(executor);
            }
        }
    }

    /**
     * Read a chunk of items from the reader
     */
    private <I extends BatchItem<?>> List<I> readChunk(BatchItemReader<? extends I> reader,
                                                        int chunkSize,
                                                        AtomicLong totalItems,
                                                        List<BatchExecutionResult.BatchError> errors) {
        // Returns fewer than chunkSize items when the reader returns null or throws. Items read
        // before an exception are kept and still processed.
        List<I> chunk = new ArrayList<>(chunkSize);
        for (int i = 0; i < chunkSize; i++) {
            try {
                I item = reader.read();
                if (item == null) {
                    break; // End of stream
                }
                chunk.add(item);
                totalItems.incrementAndGet();
            } catch (Exception e) {
                CFLogs.SERVER_LOG.error("[BatchExecutor] Error reading item: " + e.getMessage(), e);
                // The identifier is "unknown" because no item was obtained from the failing read.
                errors.add(new BatchExecutionResult.BatchError("unknown", e.getMessage(), e));
                break; // Stop reading on error
            }
        }
        return chunk;
    }

    /**
     * Process chunk sequentially
     */
    private <I extends BatchItem<?>, O extends BatchItem<?>> List<O> processChunkSequential(
            List<I> inputChunk,
            BatchItemProcessor<I, O> processor,
            AtomicLong processedItems,
            AtomicLong skippedItems,
            AtomicLong failedItems,
            List<BatchExecutionResult.BatchError> errors,
            BatchConfiguration config) {

        List<O> outputChunk = new ArrayList<>(inputChunk.size());
        int handledItems = 0;
        for (I inputItem : inputChunk) {
            handledItems++;
            try {
                // With no processor, each input is passed through unchanged through an unchecked
                // cast to O. A null return from the processor counts as a skip, not a failure.
                O outputItem = processor != null ? processor.process(inputItem) : (O) inputItem;
                if (outputItem != null) {
                    outputChunk.add(outputItem);
                    processedItems.incrementAndGet();
                } else {
                    skippedItems.incrementAndGet();
                }
            } catch (Exception e) {
                failedItems.incrementAndGet();
                String itemId = inputItem.getIdentifier();
                CFLogs.SERVER_LOG.error(String.format(
                    "[BatchExecutor] Error processing item %s: %s",
                    itemId, e.getMessage()), e);
                errors.add(new BatchExecutionResult.BatchError(itemId, e.getMessage(), e));

                if (!config.isContinueOnError()) {
                    // Inputs after the failing one are counted as skipped. For a chunk of 10
                    // failing on its 4th item, handledItems is 4, so 6 are skipped. The 3 earlier
                    // outputs are still returned and written.
                    skippedItems.addAndGet(inputChunk.size() - handledItems);
                    break; // Stop on first error
                }
            }
        }
        return outputChunk;
    }

    /**
     * Process chunk in parallel
     */
    private <I extends BatchItem<?>, O extends BatchItem<?>> List<O> processChunkParallel(
            List<I> inputChunk,
            BatchItemProcessor<I, O> processor,
            ExecutorService executor,
            AtomicLong processedItems,
            AtomicLong skippedItems,
            AtomicLong failedItems,
            List<BatchExecutionResult.BatchError> errors,
            BatchConfiguration config) {

        // Every item is submitted before any result is awaited, so the whole chunk runs
        // concurrently, up to the executor's thread limit.
        List<Future<O>> futures = new ArrayList<>(inputChunk.size());
        for (I inputItem : inputChunk) {
            Future<O> future = executor.submit(() -> {
                return processor != null ? processor.process(inputItem) : (O) inputItem;
            });
            futures.add(future);
        }

        List<O> outputChunk = new ArrayList<>(inputChunk.size());
        // Results are collected in input order, so the output keeps the order of the input chunk.
        // Unlike the sequential path, a failure does not stop the remaining items, and
        // continueOnError is applied only after the write.
        for (int i = 0; i < futures.size(); i++) {
            I inputItem = inputChunk.get(i);
            Future<O> future = futures.get(i);

            try {
                // A processor exception surfaces here wrapped in ExecutionException, so the
                // recorded exception and message are the wrapper's.
                O outputItem = future.get();
                if (outputItem != null) {
                    outputChunk.add(outputItem);
                    processedItems.incrementAndGet();
                } else {
                    skippedItems.incrementAndGet();
                }
            } catch (Exception e) {
                failedItems.incrementAndGet();
                String itemId = inputItem.getIdentifier();
                CFLogs.SERVER_LOG.error(String.format(
                    "[BatchExecutor] Error processing item %s: %s",
                    itemId, e.getMessage()), e);
                errors.add(new BatchExecutionResult.BatchError(itemId, e.getMessage(), e));
            }
        }

        return outputChunk;
    }

    /**
     * Write chunk of processed items
     */
    private <O extends BatchItem<?>> void writeChunk(List<O> outputChunk,
                                                      BatchItemWriter writer,
                                                      AtomicLong failedItems,
                                                      List<BatchExecutionResult.BatchError> errors,
                                                      BatchConfiguration config) {
        try {
            writer.write(outputChunk);
        } catch (Exception e) {
            // A failed write counts every item in the chunk as failed. These items were already
            // counted as processed, and that count is left as it is.
            failedItems.addAndGet(outputChunk.size());
            CFLogs.SERVER_LOG.error("[BatchExecutor] Error writing chunk: " + e.getMessage(), e);
            // The identifier holds only the chunk size, for example "chunk-50", not any item
            // identifier.
            errors.add(new BatchExecutionResult.BatchError("chunk-" + outputChunk.size(), e.getMessage(), e));
        }
    }

    /**
     * Shutdown executor gracefully
     */
    private void shutdownExecutor(ExecutorService executor) {
        // shutdown first lets queued and running tasks finish. shutdownNow is used only if that
        // does not happen within the timeout.
        executor.shutdown();
        try {
            if (!executor.awaitTermination(DEFAULT_EXECUTOR_SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                executor.shutdownNow();
                if (!executor.awaitTermination(DEFAULT_EXECUTOR_SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                    CFLogs.SERVER_LOG.error("[BatchExecutor] Executor did not terminate");
                }
            }
        } catch (InterruptedException ie) {
            // Forces termination, then restores the interrupt flag so callers further up can still
            // see the interruption.
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
