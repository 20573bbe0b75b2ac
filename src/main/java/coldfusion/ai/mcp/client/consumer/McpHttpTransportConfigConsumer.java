/*
 * Maps the fields of an HTTP transport struct onto an McpHttpTransportBuilderWrapper, using one
 * shared consumer map that is built when the enum constant is created and returned by
 * getConsumerMap.
 */
package coldfusion.ai.mcp.client.consumer;

import coldfusion.ai.mcp.client.transport.McpHttpTransportBuilderWrapper;
import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.NotNullValidator;
import coldfusion.runtime.Struct;

import java.util.Collections;
import java.util.Map;

/**
 * Consumer map for HTTP/SSE Transport configuration.
 * Maps configuration fields from ColdFusion structs to McpHttpTransportBuilder methods.
 */
public enum McpHttpTransportConfigConsumer {
    INSTANCE;

    private final ConsumerMap<McpHttpTransportBuilderWrapper> consumerMap;
    private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;

    McpHttpTransportConfigConsumer() {
        this.consumerMap = createConsumerMap();
    }

    private ConsumerMap<McpHttpTransportBuilderWrapper> createConsumerMap() {
        ConsumerMap<McpHttpTransportBuilderWrapper> map = new ConsumerMap<>();

        // Type is only checked for null here, not applied to the builder
        map.put("type", new ConsumerValidator(
            (builder, value) -> { /* no-op */ },
            Collections.singletonList(NotNullValidator.INSTANCE)
        ));

        // The url entry has no validators, so its value is only converted to a string by
        // getStringProperty when applied.
        map.put("url", new ConsumerValidator<>(
            (builder, value) -> builder.url(typeCaster.getStringProperty(value)),
            Collections.emptyList()
        ));

        map.put("headers", new ConsumerValidator<>(
            (builder, value) -> {
                // Struct is tested first so it goes to headers() whole; any other Map is copied
                // one header at a time, and values of other types are ignored.
                if (value instanceof Struct) {
                    builder.headers((Struct) value);
                } else if (value instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String,String> headersMap = (Map<String,String>) value;
                    for (Map.Entry<String,String> entry : headersMap.entrySet()) {
                        builder.header(entry.getKey(), entry.getValue());
                    }
                }
            },
            Collections.emptyList()
        ));

        return map;
    }

    public static ConsumerMap<McpHttpTransportBuilderWrapper> getConsumerMap() {
        return INSTANCE.consumerMap;
    }
}
