/*
 * Holds an immutable snapshot of one ingestion call: segment counts, elapsed milliseconds, error
 * messages and free-form metadata. Values are gathered through the nested Builder and copied into
 * unmodifiable collections when build runs. The result then exposes getters, outcome flags derived
 * from the counts, a percentage success rate, and toStruct for the ColdFusion side.
 */
package coldfusion.ai.data.ingest;

import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IngestionResult {

    private final int totalSegments;
    private final int successfulSegments;
    private final int failedSegments;
    private final long durationMs;
    private final List<String> errors;
    private final Map<String, Object> metadata;

    private IngestionResult(Builder builder) {
        this.totalSegments = builder.totalSegments;
        this.successfulSegments = builder.successfulSegments;
        this.failedSegments = builder.failedSegments;
        this.durationMs = builder.durationMs;
        // Copying before wrapping means later addError or addMetadata calls on the same builder do
        // not change a result that was already built.
        this.errors = Collections.unmodifiableList(new ArrayList<>(builder.errors));
        this.metadata = Collections.unmodifiableMap(new HashMap<>(builder.metadata));
    }

    public int getTotalSegments() {
        return totalSegments;
    }

    public int getSuccessfulSegments() {
        return successfulSegments;
    }

    public int getFailedSegments() {
        return failedSegments;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public List<String> getErrors() {
        return errors;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    /**
     * All three flags come from the counts as given, and the builder does not cross-check them. An
     * empty run (total 0) is neither fully successful nor a complete failure.
     */
    public boolean isFullySuccessful() {
        return failedSegments == 0 && totalSegments > 0;
    }

    /**
     * Example: 10 total, 7 successful and 3 failed gives partial true, fully successful false and
     * complete failure false.
     */
    public boolean isPartiallySuccessful() {
        return successfulSegments > 0 && failedSegments > 0;
    }

    public boolean isCompleteFailure() {
        return successfulSegments == 0 && totalSegments > 0;
    }

    /**
     * Returns a percentage, not a fraction: 7 of 10 gives 70.0. Multiplying by 100.0 first forces
     * double division, so 1 of 3 gives about 33.33 rather than 0.
     */
    public double getSuccessRate() {
        if (totalSegments == 0) {
            return 0.0;
        }
        return (successfulSegments * 100.0) / totalSegments;
    }

    /**
     * Builds a fresh Struct on each call. Errors are copied into a ColdFusion Array and metadata
     * into a nested Struct, so callers get runtime types instead of the unmodifiable Java
     * collections.
     */
    public Struct toStruct() {
        Struct result = new Struct();
        result.put("totalSegments", totalSegments);
        result.put("successfulSegments", successfulSegments);
        result.put("failedSegments", failedSegments);
        result.put("durationMs", durationMs);
        result.put("successRate", getSuccessRate());
        result.put("isFullySuccessful", isFullySuccessful());
        result.put("isPartiallySuccessful", isPartiallySuccessful());
        result.put("isCompleteFailure", isCompleteFailure());

        Array errorsArray = new Array();
        for (String error : errors) {
            errorsArray.add(error);
        }
        result.put("errors", errorsArray);

        Struct metadataStruct = new Struct();
        for (Map.Entry<String, Object> entry : metadata.entrySet()) {
            metadataStruct.put(entry.getKey(), entry.getValue());
        }
        result.put("metadata", metadataStruct);

        return result;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Every counter starts at zero and both collections start empty, so fields that are never set
     * produce zeros and empty collections rather than nulls.
     */
    public static class Builder {
        private int totalSegments = 0;
        private int successfulSegments = 0;
        private int failedSegments = 0;
        private long durationMs = 0;
        private List<String> errors = new ArrayList<>();
        private Map<String, Object> metadata = new HashMap<>();

        public Builder totalSegments(int totalSegments) {
            this.totalSegments = totalSegments;
            return this;
        }

        public Builder successfulSegments(int successfulSegments) {
            this.successfulSegments = successfulSegments;
            return this;
        }

        public Builder failedSegments(int failedSegments) {
            this.failedSegments = failedSegments;
            return this;
        }

        public Builder durationMs(long durationMs) {
            this.durationMs = durationMs;
            return this;
        }

        public Builder addError(String error) {
            this.errors.add(error);
            return this;
        }

        /**
         * Replaces rather than appends, discarding earlier addError calls. The given list is
         * copied, so the caller can change it afterwards without effect.
         */
        public Builder errors(List<String> errors) {
            this.errors = new ArrayList<>(errors);
            return this;
        }

        public Builder addMetadata(String key, Object value) {
            this.metadata.put(key, value);
            return this;
        }

        /**
         * Likewise replaces every earlier addMetadata entry, so call it before addMetadata to keep
         * both.
         */
        public Builder metadata(Map<String, Object> metadata) {
            this.metadata = new HashMap<>(metadata);
            return this;
        }

        public IngestionResult build() {
            return new IngestionResult(this);
        }
    }

    @Override
    public String toString() {
        // The doubled percent sign prints a literal %, so a 70 percent rate shows as
        // successRate=70.00%.
        return String.format(
                "IngestionResult{total=%d, successful=%d, failed=%d, duration=%dms, successRate=%.2f%%, errors=%d}",
                totalSegments,
                successfulSegments,
                failedSegments,
                durationMs,
                getSuccessRate(),
                errors.size()
        );
    }
}
