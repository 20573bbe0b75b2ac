package coldfusion.ai.llm.provider.impl;

import coldfusion.ai.AiUtils;
import coldfusion.ai.llm.config.ChatModelConfig;
import coldfusion.ai.llm.provider.ChatModelProvider;
import coldfusion.log.CFLogs;

import dev.langchain4j.model.TokenCountEstimator;
import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.model.openai.OpenAiChatModel;
import dev.langchain4j.model.openai.OpenAiStreamingChatModel;
import dev.langchain4j.model.openai.OpenAiTokenCountEstimator;

import java.util.function.Consumer;

/**
 * OpenAI provider implementation with advanced configuration support
 * and streaming capabilities. Uses AiUtils for configuration and
 * HTTP client setup.
 */
public class OpenAiProvider
        implements
        ChatModelProvider {
    ChatModelConfig chatModelConfig;

    public void validateChatParams() {
        CFLogs.SERVER_LOG.debug("additional provider specific chat params");
    }

    @Override
    public void setChatModelConfig(ChatModelConfig chatModelConfig) {
        this.chatModelConfig = chatModelConfig;
    }

    /**
     * Creates a configured ChatModel instance for OpenAI.
     * Uses the AiUtils utility methods for the shared configuration.
     */
    @Override
    public ChatModel createChatModel() {
        validateOpenAiParams();

        var builder = OpenAiChatModel.builder();

        // Apply basic configuration (baseUrl, apiKey, modelName, listeners)
        AiUtils.applyBasicConfiguration(
                chatModelConfig,
                builder::baseUrl,
                builder::apiKey,
                builder::modelName,
                builder::listeners);

        // Apply core parameters (temperature is not set)
        AiUtils.applyCoreParameters(
                chatModelConfig,
                null, // temperatureSetter
                builder::topP,
                builder::maxTokens,
                builder::stop,
                builder::seed,
                builder::timeout,
                builder::logRequests,
                builder::logResponses,
                builder::maxRetries);

        // Apply penalty parameters (OpenAI-specific)
        AiUtils.applyPenaltyParameters(
                chatModelConfig,
                builder::frequencyPenalty,
                builder::presencePenalty);

        // Apply response format configuration (with OpenAI-specific strict JSON
        // schema)
        applyOpenAiResponseFormat(builder::responseFormat, builder::strictJsonSchema);

        // OpenAI-specific advanced parameters
        if (!AiUtils.empty(chatModelConfig.getUser())) {
            builder.user(chatModelConfig.getUser());
        }

        if (!AiUtils.empty(chatModelConfig.getOrganizationId())) {
            builder.organizationId(chatModelConfig.getOrganizationId());
        }

        if (!AiUtils.empty(chatModelConfig.getProjectId())) {
            builder.projectId(chatModelConfig.getProjectId());
        }

        if (chatModelConfig.getParallelToolCalls() != null) {
            builder.parallelToolCalls(chatModelConfig.getParallelToolCalls());
        }

        if (chatModelConfig.getStrictTools() != null) {
            builder.strictTools(chatModelConfig.getStrictTools());
        }

        builder.httpClientBuilder(AiUtils.createHttpClientBuilder(chatModelConfig));

        return builder.build();
    }

    /**
     * Creates a configured StreamingChatModel instance for OpenAI.
     * Uses the AiUtils utility methods for the shared configuration.
     */
    @Override
    public StreamingChatModel createStreamingChatModel() {
        validateOpenAiParams();

        var builder = OpenAiStreamingChatModel.builder();

        // Apply basic configuration (baseUrl, apiKey, modelName, listeners)
        AiUtils.applyBasicConfiguration(
                chatModelConfig,
                builder::baseUrl,
                builder::apiKey,
                builder::modelName,
                builder::listeners);

        // Apply core parameters (temperature and maxRetries are not set)
        AiUtils.applyCoreParameters(
                chatModelConfig,
                null, // temperatureSetter
                builder::topP,
                builder::maxTokens,
                builder::stop,
                builder::seed,
                builder::timeout,
                builder::logRequests,
                builder::logResponses,
                null); // maxRetries

        // Apply penalty parameters (OpenAI-specific)
        AiUtils.applyPenaltyParameters(
                chatModelConfig,
                builder::frequencyPenalty,
                builder::presencePenalty);

        // Apply response format configuration (with OpenAI-specific strict JSON
        // schema)
        applyOpenAiResponseFormat(builder::responseFormat, builder::strictJsonSchema);

        // OpenAI-specific advanced parameters
        if (!AiUtils.empty(chatModelConfig.getUser())) {
            builder.user(chatModelConfig.getUser());
        }

        if (!AiUtils.empty(chatModelConfig.getOrganizationId())) {
            builder.organizationId(chatModelConfig.getOrganizationId());
        }

        if (!AiUtils.empty(chatModelConfig.getProjectId())) {
            builder.projectId(chatModelConfig.getProjectId());
        }

        if (chatModelConfig.getParallelToolCalls() != null) {
            builder.parallelToolCalls(chatModelConfig.getParallelToolCalls());
        }

        if (chatModelConfig.getStrictTools() != null) {
            builder.strictTools(chatModelConfig.getStrictTools());
        }

        builder.httpClientBuilder(AiUtils.createHttpClientBuilder(chatModelConfig));

        return builder.build();
    }

    // ==================== HELPER METHODS ====================

    /**
     * Helper method to validate OpenAI-specific parameters.
     */
    private void validateOpenAiParams() {
        AiUtils.validateStringWithProvider("APIKEY", chatModelConfig.getApiKey(), "%s chat model requires apiKey",
                "OpenAI");
        AiUtils.validateStringWithProvider("MODELNAME", chatModelConfig.getModelName(),
                "%s chat model requires modelName", "OpenAI");
    }

    /**
     * Apply OpenAI-specific response format configuration.
     * This version supports OpenAI's strict JSON schema feature,
     * which defaults to true when not configured.
     * 
     * @param formatSetter       Function to set response format
     * @param strictSchemaSetter Function to set strict JSON schema
     */
    private void applyOpenAiResponseFormat(
            Consumer<String> formatSetter,
            Consumer<Boolean> strictSchemaSetter) {

        if (!AiUtils.empty(chatModelConfig.getResponseFormat())) {
            formatSetter.accept(chatModelConfig.getResponseFormat());

            Boolean strictSchema = chatModelConfig.getStrictJsonSchema();
            strictSchemaSetter.accept(strictSchema != null ? strictSchema : true);
        }
    }

    @Override
    public TokenCountEstimator getTokenCountEstimator() {
        return new OpenAiTokenCountEstimator(chatModelConfig.getModelName());
    }


}
