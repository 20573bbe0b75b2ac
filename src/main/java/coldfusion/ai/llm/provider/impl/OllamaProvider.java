/*
 * Builds Ollama chat models, one blocking and one streaming, from a ChatModelConfig held by the
 * provider. Both factory methods follow the same sequence: resolve the base URL, route the shared
 * settings through AiUtils using builder method references, add Ollama-specific options only when
 * set, map the response format, then attach an HTTP client builder. setChatModelConfig must be
 * called before either factory method, since both read the field without a null check.
 */
package coldfusion.ai.llm.provider.impl;

import coldfusion.ai.AiUtils;
import coldfusion.ai.llm.LLMServiceHelper;
import coldfusion.ai.llm.config.ChatModelConfig;
import coldfusion.ai.llm.provider.ChatModelProvider;
import coldfusion.log.CFLogs;
import coldfusion.util.RB;

import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.model.chat.request.ResponseFormat;
import dev.langchain4j.model.ollama.OllamaChatModel;
import dev.langchain4j.model.ollama.OllamaStreamingChatModel;

import java.util.Optional;

/**
 * Ollama provider implementation with advanced configuration support.
 * Uses AiUtils for configuration and HTTP client setup.
 */
public class OllamaProvider
        implements
        ChatModelProvider {
    /**
     * Set only through setChatModelConfig; it is read directly by both factory methods, so a
     * provider without a config fails on the first getter call.
     */
    private ChatModelConfig chatModelConfig;

    @Override
    public void setChatModelConfig(ChatModelConfig chatModelConfig) {
        this.chatModelConfig = chatModelConfig;
    }

    /**
     * Creates a configured ChatModel instance for Ollama.
     * Uses the AiUtils utility methods for the shared configuration.
     */
    @Override
    public ChatModel createChatModel() {
        var builder = OllamaChatModel.builder();

        // A null base URL falls back to the local default on port 11434; an empty string is not
        // null and is passed through unchanged.
        builder.baseUrl(Optional.ofNullable(chatModelConfig.getBaseUrl()).orElse("http://localhost:11434"));

        // The helpers receive setters rather than the builder itself, so AiUtils decides which
        // values reach the builder.
        AiUtils.applyBasicConfiguration(chatModelConfig, null, null, builder::modelName,
                builder::listeners);
        AiUtils.applyCoreParameters(chatModelConfig, builder::temperature, builder::topP,
                builder::numPredict, builder::stop,
                builder::seed, builder::timeout, builder::logRequests, builder::logResponses,
                builder::maxRetries);

        // Each Ollama-only option is copied only when non-null, so unset options keep whatever
        // default the builder already has.
        if (chatModelConfig.getTopK() != null) {
            builder.topK(chatModelConfig.getTopK());
        }

        if (chatModelConfig.getRepeatPenalty() != null) {
            builder.repeatPenalty(chatModelConfig.getRepeatPenalty());
        }

        if (chatModelConfig.getNumCtx() != null) {
            builder.numCtx(chatModelConfig.getNumCtx());
        }

        if (chatModelConfig.getMinP() != null) {
            builder.minP(chatModelConfig.getMinP());
        }

        if (chatModelConfig.getRepeatLastN() != null) {
            builder.repeatLastN(chatModelConfig.getRepeatLastN());
        }

        // The value is matched case-insensitively: "json" or "Json" selects JSON and "text"
        // selects TEXT. Any other value, such as "xml", only logs a warning, and the model is
        // still built with no response format set.
        if (!AiUtils.empty(chatModelConfig.getResponseFormat())) {
            String formatString = chatModelConfig.getResponseFormat().toUpperCase();
            if ("JSON".equals(formatString)) {
                builder.responseFormat(ResponseFormat.JSON);
            }
            else if ("TEXT".equals(formatString)) {
                builder.responseFormat(ResponseFormat.TEXT);
            }
            else {
                CFLogs.SERVER_LOG.warn(
                        RB.getString(LLMServiceHelper.class, "providerOllamaInvalidResponseFormat",
                                chatModelConfig.getResponseFormat()));
            }
        }

        // The HTTP client settings come from the same config, so both models share one way of
        // building their client.
        builder.httpClientBuilder(AiUtils.createHttpClientBuilder(chatModelConfig));

        CFLogs.SERVER_LOG.debug("Creating Ollama chat model with configuration");

        // Each call builds a new model instance; nothing is cached on the provider.
        return builder.build();
    }

    /**
     * Creates a configured StreamingChatModel instance for Ollama.
     * Uses the AiUtils utility methods for the shared configuration.
     */
    @Override
    public StreamingChatModel createStreamingChatModel() {
        var builder = OllamaStreamingChatModel.builder();

        builder.baseUrl(Optional.ofNullable(chatModelConfig.getBaseUrl()).orElse("http://localhost:11434"));

        AiUtils.applyBasicConfiguration(chatModelConfig, null, null, builder::modelName,
                builder::listeners);
        // Unlike the blocking model, the retry slot receives null here, so no maxRetries setter is
        // handed to the helper for streaming.
        AiUtils.applyCoreParameters(chatModelConfig, builder::temperature, builder::topP,
                builder::numPredict, builder::stop,
                builder::seed, builder::timeout, builder::logRequests, builder::logResponses,
                null);

        // The optional parameters mirror the blocking path and must be kept in step with it when
        // one of them changes.
        if (chatModelConfig.getTopK() != null) {
            builder.topK(chatModelConfig.getTopK());
        }

        if (chatModelConfig.getRepeatPenalty() != null) {
            builder.repeatPenalty(chatModelConfig.getRepeatPenalty());
        }

        if (chatModelConfig.getNumCtx() != null) {
            builder.numCtx(chatModelConfig.getNumCtx());
        }

        if (chatModelConfig.getMinP() != null) {
            builder.minP(chatModelConfig.getMinP());
        }

        if (chatModelConfig.getRepeatLastN() != null) {
            builder.repeatLastN(chatModelConfig.getRepeatLastN());
        }

        // As in the blocking path, an unrecognized format is logged and ignored rather than
        // rejected.
        if (!AiUtils.empty(chatModelConfig.getResponseFormat())) {
            String formatString = chatModelConfig.getResponseFormat().toUpperCase();
            if ("JSON".equals(formatString)) {
                builder.responseFormat(ResponseFormat.JSON);
            }
            else if ("TEXT".equals(formatString)) {
                builder.responseFormat(ResponseFormat.TEXT);
            }
            else {
                CFLogs.SERVER_LOG.warn(
                        RB.getString(LLMServiceHelper.class, "providerOllamaInvalidResponseFormat",
                                chatModelConfig.getResponseFormat()));
            }
        }

        builder.httpClientBuilder(AiUtils.createHttpClientBuilder(chatModelConfig));

        CFLogs.SERVER_LOG.debug("Creating Ollama streaming chat model with configuration");

        return builder.build();
    }

}
