package coldfusion.ai.mcp.client.consumer;

import coldfusion.ai.mcp.client.transport.McpStdioTransportBuilderWrapper;
import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.NonEmptyStringValidator;
import coldfusion.cloud.validator.NotNullValidator;

import java.util.Collections;

/**
 * Consumer map for STDIO Transport configuration.
 * Maps configuration fields from ColdFusion structs to McpStdioTransportBuilder methods.
 */
public enum McpStdioTransportConfigConsumer {
    INSTANCE;

    private final ConsumerMap<McpStdioTransportBuilderWrapper> consumerMap;
    private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;

    McpStdioTransportConfigConsumer() {
        this.consumerMap = createConsumerMap();
    }

    private ConsumerMap<McpStdioTransportBuilderWrapper> createConsumerMap() {
        ConsumerMap<McpStdioTransportBuilderWrapper> map = new ConsumerMap<>();

        // Type is only checked for null here, not applied to the builder
        map.put("type", new ConsumerValidator(
            (builder, value) -> { /* no-op */ },
            Collections.singletonList(NotNullValidator.INSTANCE)
        ));

        // Command must be a non-empty string
        map.put("command", new ConsumerValidator<>(
            (builder, value) -> builder.command(typeCaster.getStringProperty(value)),
            Collections.singletonList(NonEmptyStringValidator.INSTANCE)
        ));

        map.put("args", new ConsumerValidator<>(
            (builder, value) -> builder.args((Object) value),
            Collections.emptyList() // Flexible typing - accept any type
        ));

        map.put("env", new ConsumerValidator<>(
            (builder, value) -> builder.env((Object) value),
            Collections.emptyList() // Flexible typing - accept any type
        ));

        map.put("commandWhitelist", new ConsumerValidator<>(
            (builder, value) -> builder.commandWhitelist((Object) value),
            Collections.emptyList() // Flexible typing - accept any type
        ));

        return map;
    }

    public static ConsumerMap<McpStdioTransportBuilderWrapper> getConsumerMap() {
        return INSTANCE.consumerMap;
    }
}
