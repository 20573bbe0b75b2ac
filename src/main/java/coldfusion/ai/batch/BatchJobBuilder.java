package coldfusion.ai.batch;

import coldfusion.ai.rag.exception.RAGException;

import java.util.concurrent.ExecutorService;

/**
 * Fluent builder for batch jobs.
 *
 */
public class BatchJobBuilder {

    private final String jobName;

    private BatchItemReader<? extends BatchItem<?>> reader;
    private BatchItemProcessor<? extends BatchItem<?>, ? extends BatchItem<?>> processor;
    private BatchItemWriter<? extends BatchItem<?>> writer;
    private final BatchConfiguration.Builder configBuilder;

    private BatchJobBuilder(String jobName) {
        this.jobName = jobName;
        this.configBuilder = BatchConfiguration.builder(jobName);
    }

    /**
     * Create a new batch job builder
     *
     * @param jobName Job name
     * @return Builder instance
     */
    public static BatchJobBuilder create(String jobName) {
        return new BatchJobBuilder(jobName);
    }

    /**
     * Set the item reader
     */
    public BatchJobBuilder reader(BatchItemReader<? extends BatchItem<?>> reader) {
        this.reader = reader;
        return this;
    }

    /**
     * Set the item processor
     */
    public BatchJobBuilder processor(BatchItemProcessor<? extends BatchItem<?>, ? extends BatchItem<?>> processor) {
        this.processor = processor;
        return this;
    }

    /**
     * Set the item writer
     */
    public BatchJobBuilder writer(BatchItemWriter<? extends BatchItem<?>> writer) {
        this.writer = writer;
        return this;
    }

    /**
     * Set chunk size
     */
    public BatchJobBuilder chunkSize(int chunkSize) {
        this.configBuilder.chunkSize(chunkSize);
        return this;
    }

    /**
     * Set skip limit
     */
    public BatchJobBuilder skipLimit(int skipLimit) {
        this.configBuilder.skipLimit(skipLimit);
        return this;
    }

    /**
     * Set retry limit
     */
    public BatchJobBuilder retryLimit(int retryLimit) {
        this.configBuilder.retryLimit(retryLimit);
        return this;
    }

    /**
     * Set continue on error
     */
    public BatchJobBuilder continueOnError(boolean continueOnError) {
        this.configBuilder.continueOnError(continueOnError);
        return this;
    }

    /**
     * Set custom executor service
     */
    public BatchJobBuilder executorService(ExecutorService executorService) {
        this.configBuilder.executorService(executorService);
        return this;
    }

    /**
     * Set max threads
     */
    public BatchJobBuilder maxThreads(int maxThreads) {
        this.configBuilder.maxThreads(maxThreads);
        return this;
    }

    /**
     * Set parallel execution
     */
    public BatchJobBuilder parallel(boolean parallel) {
        this.configBuilder.parallel(parallel);
        return this;
    }

    /**
     * Execute the batch job
     *
     * @return Execution result
     * @throws Exception If execution fails
     */
    public BatchExecutionResult execute() throws Exception {
        validate();
        BatchConfiguration config = this.configBuilder.build();

        BatchExecutor executor = new BatchExecutor();
        return executor.execute((BatchItemReader) reader, (BatchItemProcessor) processor, writer, config);
    }

    /**
     * Build the configuration without executing
     */
    public BatchConfiguration build() {
        validate();
        return this.configBuilder.build();
    }

    /**
     * Get the configured reader
     */
    public BatchItemReader<? extends BatchItem<?>> getReader() {
        return reader;
    }

    /**
     * Get the configured processor
     */
    public BatchItemProcessor<? extends BatchItem<?>, ? extends BatchItem<?>> getProcessor() {
        return processor;
    }

    /**
     * Get the configured writer
     */
    public BatchItemWriter<? extends BatchItem<?>> getWriter() {
        return writer;
    }

    private void validate() {
        if (reader == null) {
            throw new IllegalStateException(RAGException.getMessage("BATCH_READER_REQUIRED"));
        }
        if (writer == null) {
            throw new IllegalStateException(RAGException.getMessage("BATCH_WRITER_REQUIRED"));
        }
    }
}
