/*
 * Holds the settings of one batch job as an immutable object that can only be created through the
 * nested Builder. Callers get a Builder from builder(jobName), chain setters that check each value
 * as it is set and throw IllegalArgumentException on a bad one, then call build, which copies
 * every builder field into the final fields. After that, the getters and toString only read those
 * copies.
 */
package coldfusion.ai.batch;

import coldfusion.ai.rag.exception.RAGException;

import java.util.concurrent.ExecutorService;

public class BatchConfiguration {
	private final String jobName;
	private final int chunkSize;
	private final int skipLimit;
	private final int retryLimit;
	private final boolean continueOnError;
	private final ExecutorService executorService;
	private final int maxThreads;
	private final boolean parallel;

	private BatchConfiguration(Builder builder) {
		this.jobName = builder.jobName;
		this.chunkSize = builder.chunkSize;
		this.skipLimit = builder.skipLimit;
		this.retryLimit = builder.retryLimit;
		this.continueOnError = builder.continueOnError;
		this.executorService = builder.executorService;
		this.maxThreads = builder.maxThreads;
		this.parallel = builder.parallel;
	}

	public String getJobName() {
		return jobName;
	}

	public int getChunkSize() {
		return chunkSize;
	}

	public int getSkipLimit() {
		return skipLimit;
	}

	public int getRetryLimit() {
		return retryLimit;
	}

	public boolean isContinueOnError() {
		return continueOnError;
	}

	public ExecutorService getExecutorService() {
		return executorService;
	}

	public int getMaxThreads() {
		return maxThreads;
	}

	public boolean isParallel() {
		return parallel;
	}

	public static Builder builder(String jobName) {
		return new Builder(jobName);
	}

	/**
	 * Starts from defaults of chunk size 10, no skips, no retries, stop on error, no executor,
	 * sequential run, and one thread per available processor.
	 */
	public static class Builder {
		private final String jobName;
		private int chunkSize = 10;
		private int skipLimit = 0;
		private int retryLimit = 0;
		private boolean continueOnError = false;
		private ExecutorService executorService = null;
		/**
		 * This default comes straight from the processor count and does not pass through the 64
		 * cap that maxThreads applies, so a host with more processors yields a larger default.
		 */
		private int maxThreads = Runtime.getRuntime().availableProcessors();
		private boolean parallel = false;

		private Builder(String jobName) {
			// A name of only spaces is rejected as well as null, since trim leaves it empty.
			if (jobName == null || jobName.trim().isEmpty()) {
				throw new IllegalArgumentException(RAGException.getMessage("BATCH_JOB_NAME_NULL"));
			}
			this.jobName = jobName;
		}

		public Builder chunkSize(int chunkSize) {
			// Zero is rejected too, so a chunk holds at least one item, whereas the skip and retry
			// limits below accept zero.
			if (chunkSize <= 0) {
				throw new IllegalArgumentException(RAGException.getMessage("BATCH_CHUNK_SIZE_POSITIVE"));
			}
			this.chunkSize = chunkSize;
			return this;
		}

		public Builder skipLimit(int skipLimit) {
			if (skipLimit < 0) {
				throw new IllegalArgumentException(RAGException.getMessage("BATCH_SKIP_LIMIT_NEGATIVE"));
			}
			this.skipLimit = skipLimit;
			return this;
		}

		public Builder retryLimit(int retryLimit) {
			if (retryLimit < 0) {
				throw new IllegalArgumentException(RAGException.getMessage("BATCH_RETRY_LIMIT_NEGATIVE"));
			}
			this.retryLimit = retryLimit;
			return this;
		}

		public Builder continueOnError(boolean continueOnError) {
			this.continueOnError = continueOnError;
			return this;
		}

		/**
		 * Null is accepted and is also the default, so getExecutorService can return null.
		 */
		public Builder executorService(ExecutorService executorService) {
			this.executorService = executorService;
			return this;
		}

		public Builder maxThreads(int maxThreads) {
			if (maxThreads <= 0) {
				throw new IllegalArgumentException(RAGException.getMessage("BATCH_MAX_THREADS_POSITIVE"));
			}
			// Values above 64 are clamped without error, e.g. maxThreads(100) stores 64 while
			// maxThreads(8) stores 8.
			this.maxThreads = Math.min(maxThreads, 64);
			return this;
		}

		public Builder parallel(boolean parallel) {
			this.parallel = parallel;
			return this;
		}

		/**
		 * No cross-field checks happen here, since each value was already checked by its own
		 * setter.
		 */
		public BatchConfiguration build() {
			return new BatchConfiguration(this);
		}
	}

	@Override
	public String toString() {
		// The executor service is left out of the text, so only the scalar settings appear.
		return String.format(
				"BatchConfiguration{jobName='%s', chunkSize=%d, skipLimit=%d, retryLimit=%d, " +
						"continueOnError=%s, parallel=%s, maxThreads=%d}",
				jobName, chunkSize, skipLimit, retryLimit, continueOnError, parallel, maxThreads
		);
	}
}
