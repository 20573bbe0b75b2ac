/*
 * Registers, for each ingestSegments() option key, how the Struct value is typecast onto an
 * IngestSegmentsOptions object and which validators apply. Callers get the one shared map through
 * getConsumerMap and apply it elsewhere. Two keys are handled: batchSize and continueOnError.
 */
package coldfusion.ai.rag.consumer;

import coldfusion.ai.rag.model.IngestSegmentsOptions;
import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.CFBooleanValidator;
import coldfusion.cloud.validator.CFPositiveIntegerValidator;

import java.util.Collections;

/**
 * Consumer for advanced ingestSegments() options.
 */
public enum IngestSegmentsOptionsConsumer {
    INSTANCE;
    
    private static final String BATCH_SIZE_KEY = "batchSize";
    private static final String CONTINUE_ON_ERROR_KEY = "continueOnError";
    
    private final ConsumerMap<IngestSegmentsOptions> consumerMap;
    private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;
    
    IngestSegmentsOptionsConsumer() {
        this.consumerMap = new ConsumerMap<>();
        
        // batchSize: integer >= 1
        consumerMap.put(BATCH_SIZE_KEY, new ConsumerValidator<>(
                (options, value) -> {
                    // The value is paired with CFPositiveIntegerValidator, so batchSize must be a
                    // positive integer; getIntegerProperty converts it to an int.
                    options.setBatchSize(typeCaster.getIntegerProperty(value));
                },
                Collections.singletonList(new CFPositiveIntegerValidator(BATCH_SIZE_KEY))
        ));
        
        // continueOnError: boolean
        consumerMap.put(CONTINUE_ON_ERROR_KEY, new ConsumerValidator<>(
                (options, value) -> {
                    // CFBooleanValidator guards the value, and getBooleanProperty turns it into a
                    // Java boolean.
                    options.setContinueOnError(typeCaster.getBooleanProperty(value));
                },
                Collections.singletonList(CFBooleanValidator.INSTANCE)
        ));
    }
    
    public ConsumerMap<IngestSegmentsOptions> getConsumerMap() {
        return consumerMap;
    }
}
