/*
 * Turns a CFML configuration struct into calls on an McpClientBuilderWrapper, keying each accepted
 * field name to a consumer lambda paired with a list of validators. One shared instance holds the
 * top-level map. The clientInfo entry hands its nested struct to ValidatorFiller with
 * ClientInfoConsumer's map, applied against the same client builder. The capabilities entry fills
 * a separate McpClientCapabilitiesBuilderWrapper through CapabilitiesConsumer's map, builds it and
 * passes the result to the client builder. Transport, the timeouts and the UDF callbacks go to the
 * client builder directly.
 */
package coldfusion.ai.mcp.client.consumer;

import coldfusion.ai.AIConstants;
import coldfusion.ai.AIExceptions;
import coldfusion.ai.AiUtils;
import coldfusion.ai.mcp.client.McpClientBuilderWrapper;
import coldfusion.ai.mcp.client.capabilities.McpClientCapabilitiesBuilderWrapper;
import coldfusion.ai.mcp.client.capabilities.McpClientCapabilitiesWrapper;
import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.cloud.validator.CFBooleanValidator;
import coldfusion.cloud.validator.CFPositiveLongValidator;
import coldfusion.cloud.validator.CFStructValidator;
import coldfusion.cloud.validator.NonEmptyStringValidator;
import coldfusion.cloud.validator.UDFMethodValidator;
import coldfusion.runtime.Struct;
import coldfusion.runtime.UDFMethod;

import java.util.Collections;
import java.util.Map;

/**
 * Configuration consumer for the McpClientBuilderWrapper.
 * Handles configuration from CFML structs with validation and processing.
 *
 */
public class McpClientConfigConsumer extends ConsumerMap<McpClientBuilderWrapper> {
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance, with its consumers already registered, to other threads.
     */
    private static volatile McpClientConfigConsumer instance;
    /**
     * Shared converter the top-level lambdas use to turn raw CFML values into long or map values.
     */
    private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;

    /**
     * Private constructor to initialize all consumers.
     */
    private McpClientConfigConsumer() {
        super();
        // Registration happens in the constructor, so the map is complete before getInstance can
        // hand it out.
        initializeConsumers();
    }

    /**
     * Retrieves the singleton instance of the consumer.
     *
     * @return The singleton instance
     */
    public static McpClientConfigConsumer getInstance() {
        // The first, unsynchronized check skips locking once the instance exists; the second check
        // inside the lock stops two threads that both saw null from each building an instance.
        if(instance == null) {
            synchronized(McpClientConfigConsumer.class) {
                if(instance == null) {
                    instance = new McpClientConfigConsumer();
                }
            }
        }
        return instance;
    }

    /**
     * Initializes all consumers for MCP client configuration.
     * Delegates to specialized consumers for nested objects.
     */
    private void initializeConsumers() {
        // Transport - must not be null
        put("transport", new ConsumerValidator<>(
            (builder, value) -> {
                // The transport entry has no validators, so the null check lives in the lambda and
                // raises a configuration error with a localized message instead of passing null to
                // configureTransport.
                if (value == null) {
                    throw new AIExceptions.MCPClientConfigurationException(
                        "configure from struct",
                        AiUtils.getLocalizedMessage("mcp.clientbuilder.error.transport.null")
                    );
                }
                // Pass value directly to wrapper
                builder.configureTransport(value);
            },
            Collections.emptyList()
        ));

        // The nested struct is converted to a map and filled field by field into the same client
        // builder, so name and version become client builder settings rather than parts of a
        // separate object.
        put("clientInfo", new ConsumerValidator(
            (builder, value) -> ValidatorFiller.INSTANCE.fillObject(builder, typeCaster.getMapProperty(value), ClientInfoConsumer.getConsumerMap()),
            Collections.singletonList(CFStructValidator.INSTANCE)
        ));

        put("capabilities", new ConsumerValidator<>(
            (builder, value) -> {
                // Accepts either an already built capabilities wrapper, used as is, or a map of
                // flags; a value of any other type leaves the builder's capabilities untouched.
                if (value instanceof McpClientCapabilitiesWrapper) {
                    // Pre-built capabilities object
                    builder.capabilities((McpClientCapabilitiesWrapper) value);
                }else if (value instanceof Map) {
                    // A new builder for each call keeps the flags from one configuration out of
                    // another.
                    McpClientCapabilitiesBuilderWrapper capabilitiesBuilder = new McpClientCapabilitiesBuilderWrapper();
                    // Normalize to a Struct before filling the builder
                    Struct normalizedCaps = AiUtils.normalizeToStruct(value);
                    ValidatorFiller.INSTANCE.fillObject(capabilitiesBuilder, normalizedCaps, CapabilitiesConsumer.getConsumerMap());
                    // Only the built wrapper reaches the client builder; flags that were false or
                    // absent were never enabled on capabilitiesBuilder.
                    builder.capabilities(capabilitiesBuilder.build());
                }
            },
            Collections.emptyList()
        ));

        // The value is paired with a positive-long validator that is given the field name, then
        // converted to a long for the builder; requestTimeout below follows the same pattern.
        put("initializationTimeout", new ConsumerValidator<>(
            (builder, value) -> builder.initializationTimeout(typeCaster.getLongProperty(value)),
            Collections.singletonList(new CFPositiveLongValidator("initializationTimeout"))
        ));

        put("requestTimeout", new ConsumerValidator<>(
            (builder, value) -> builder.requestTimeout(typeCaster.getLongProperty(value)),
            Collections.singletonList(new CFPositiveLongValidator("requestTimeout"))
        ));

        // The cast to UDFMethod throws ClassCastException for any other object, so this entry
        // relies on its UDFMethodValidator; the three callback entries below follow the same
        // pattern, with keys taken from AIConstants.
        put("loggingConsumer", new ConsumerValidator<>(
            (builder, value) -> builder.loggingConsumer((UDFMethod) value),
            Collections.singletonList(UDFMethodValidator.INSTANCE)
        ));

        put(AIConstants.SAMPLING_CONSUMER, new ConsumerValidator<>(
            (builder, value) -> builder.samplingConsumer((UDFMethod) value),
            Collections.singletonList(UDFMethodValidator.INSTANCE)
        ));

        put(AIConstants.ELICITATION_CONSUMER, new ConsumerValidator<>(
            (builder, value) -> builder.elicitationConsumer((UDFMethod) value),
            Collections.singletonList(UDFMethodValidator.INSTANCE)
        ));

        put(AIConstants.TOOLS_CHANGE_CONSUMER, new ConsumerValidator<>(
            (builder, value) -> builder.toolsChangeConsumer((UDFMethod) value),
            Collections.singletonList(UDFMethodValidator.INSTANCE)
        ));
    }


    /**
     * Enum-based consumer map for Client Info configuration.
     */
    public enum ClientInfoConsumer {
        /**
         * The enum constant gives one consumer map for nested clientInfo structs, created during
         * class initialization, which the JVM makes thread-safe.
         */
        INSTANCE;

        private final ConsumerMap<McpClientBuilderWrapper> consumerMap;
        private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;

        ClientInfoConsumer() {
            // Built once when the constant is created; every getConsumerMap call returns this same
            // map, so all callers share it.
            this.consumerMap = createConsumerMap();
        }

        private ConsumerMap<McpClientBuilderWrapper> createConsumerMap() {
            ConsumerMap<McpClientBuilderWrapper> map = new ConsumerMap<>();

            // Both name and version require a non-empty string and are applied straight to the
            // client builder.
            map.put("name", new ConsumerValidator<>(
                (builder, value) -> builder.name(typeCaster.getStringProperty(value)),
                Collections.singletonList(NonEmptyStringValidator.INSTANCE)
            ));

            map.put("version", new ConsumerValidator<>(
                (builder, value) -> builder.version(typeCaster.getStringProperty(value)),
                Collections.singletonList(NonEmptyStringValidator.INSTANCE)
            ));

            return map;
        }

        public static ConsumerMap<McpClientBuilderWrapper> getConsumerMap() {
            return INSTANCE.consumerMap;
        }
    }

    /**
     * Enum-based consumer map for Capabilities configuration.
     */
    public enum CapabilitiesConsumer {
        /**
         * Mirrors ClientInfoConsumer but targets the capabilities builder, whose build result the
         * capabilities entry above hands to the client builder.
         */
        INSTANCE;

        private final ConsumerMap<McpClientCapabilitiesBuilderWrapper> consumerMap;
        private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;

        CapabilitiesConsumer() {
            this.consumerMap = createConsumerMap();
        }

        private ConsumerMap<McpClientCapabilitiesBuilderWrapper> createConsumerMap() {
            // Example: a struct with sampling true and roots false calls only builder.sampling(),
            // so the built wrapper carries sampling alone.
            ConsumerMap<McpClientCapabilitiesBuilderWrapper> map = new ConsumerMap<>();

            // Each capability is enabled only when its flag is true
            map.put("sampling", new ConsumerValidator<>(
                (builder, value) -> { if (typeCaster.getBooleanProperty(value)) builder.sampling(); },
                 Collections.singletonList(CFBooleanValidator.INSTANCE)
            ));

            map.put("elicitation", new ConsumerValidator<>(
                (builder, value) -> { if (typeCaster.getBooleanProperty(value)) builder.elicitation(); },
                 Collections.singletonList(CFBooleanValidator.INSTANCE)
            ));

            map.put("roots", new ConsumerValidator<>(
                (builder, value) -> { if (typeCaster.getBooleanProperty(value)) builder.roots(); },
                 Collections.singletonList(CFBooleanValidator.INSTANCE)
            ));

            return map;
        }

        public static ConsumerMap<McpClientCapabilitiesBuilderWrapper> getConsumerMap() {
            return INSTANCE.consumerMap;
        }
    }
}
