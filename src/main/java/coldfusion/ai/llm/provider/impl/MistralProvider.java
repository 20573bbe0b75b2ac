/*
 * Builds Mistral AI chat models, one blocking and one streaming, from a ChatModelConfig that
 * setChatModelConfig must store first; without it, both factory methods dereference a null field.
 * Each factory follows the same path. It checks that apiKey and modelName are present, then fills
 * a langchain4j builder. Shared settings are pushed through builder method references by AiUtils,
 * and the safe-prompt flag and response format are set directly. The builder then gets an HTTP
 * client builder and builds the model.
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
import dev.langchain4j.model.mistralai.MistralAiChatModel;
import dev.langchain4j.model.mistralai.MistralAiStreamingChatModel;

public class MistralProvider implements ChatModelProvider {

    /**
     * Single config read by both factory methods; the setter keeps the given reference, so models
     * built later see any changes made to that object.
     */
    private ChatModelConfig chatModelConfig;

    @Override
    public void setChatModelConfig(ChatModelConfig config) {
        this.chatModelConfig = config;
    }

    @Override
    public ChatModel createChatModel() {
        // Both required values are checked before a builder is created, so a missing key or model
        // name is reported before any model construction starts.
        AiUtils.validateStringWithProvider("APIKEY", chatModelConfig.getApiKey(),
                "%s chat model requires apiKey", "Mistral AI");
        AiUtils.validateStringWithProvider("MODELNAME", chatModelConfig.getModelName(),
                "%s chat model requires modelName", "Mistral AI");

        MistralAiChatModel.MistralAiChatModelBuilder mistralAiChatModelBuilder = MistralAiChatModel.builder();

        // Method references let the shared helper write settings into this builder without
        // depending on the Mistral builder type.
        AiUtils.applyBasicConfiguration(chatModelConfig,
                mistralAiChatModelBuilder::baseUrl,
                mistralAiChatModelBuilder::apiKey,
                mistralAiChatModelBuilder::modelName,
                mistralAiChatModelBuilder::listeners);

        // The final argument is the retry setter; the streaming variant passes null in this
        // position.
        AiUtils.applyCoreParameters(chatModelConfig,
                mistralAiChatModelBuilder::temperature,
                mistralAiChatModelBuilder::topP,
                mistralAiChatModelBuilder::maxTokens,
                mistralAiChatModelBuilder::stopSequences,
                mistralAiChatModelBuilder::randomSeed,
                mistralAiChatModelBuilder::timeout,
                mistralAiChatModelBuilder::logRequests,
                mistralAiChatModelBuilder::logResponses,
                mistralAiChatModelBuilder::maxRetries);

        // A null check rather than a boolean test, so an explicit false also reaches the builder,
        // while an unset value leaves the builder's own default.
        if (chatModelConfig.getSafePrompt() != null) {
            mistralAiChatModelBuilder.safePrompt(chatModelConfig.getSafePrompt());
        }

        // Matching is case-insensitive through toUpperCase: "json" maps to JSON and "Text" maps to
        // TEXT. Any other value, such as "xml", logs a warning and falls back to TEXT. An empty or
        // absent format leaves the builder default untouched.
        if (!AiUtils.empty(chatModelConfig.getResponseFormat())) {
            String formatString = chatModelConfig.getResponseFormat().toUpperCase();
            if ("JSON".equals(formatString)) {
                mistralAiChatModelBuilder.responseFormat(ResponseFormat.JSON);
            } else if ("TEXT".equals(formatString)) {
                mistralAiChatModelBuilder.responseFormat(ResponseFormat.TEXT);
            } else {
                CFLogs.SERVER_LOG.warn(RB.getString(LLMServiceHelper.class, "providerMistralInvalidResponseFormat", chatModelConfig.getResponseFormat()));
                mistralAiChatModelBuilder.responseFormat(ResponseFormat.TEXT);
            }
        }

        // The HTTP client builder is derived from the same config, so transport settings come from
        // the caller's configuration.
        mistralAiChatModelBuilder.httpClientBuilder(AiUtils.createHttpClientBuilder(chatModelConfig));

        CFLogs.SERVER_LOG.debug("Creating Mistral AI chat model with configuration");
        return mistralAiChatModelBuilder.build();
    }

    @Override
    public StreamingChatModel createStreamingChatModel() {
        AiUtils.validateStringWithProvider("APIKEY", chatModelConfig.getApiKey(),
                "%s chat model requires apiKey", "Mistral AI");
        AiUtils.validateStringWithProvider("MODELNAME", chatModelConfig.getModelName(),
                "%s chat model requires modelName", "Mistral AI");

        MistralAiStreamingChatModel.MistralAiStreamingChatModelBuilder builder = MistralAiStreamingChatModel.builder();

        AiUtils.applyBasicConfiguration(chatModelConfig,
                builder::baseUrl,
                builder::apiKey,
                builder::modelName,
                builder::listeners);

        // Null is passed where the blocking model passes its maxRetries setter, so no retry count
        // is applied to the streaming builder by this call.
        AiUtils.applyCoreParameters(chatModelConfig,
                builder::temperature,
                builder::topP,
                builder::maxTokens,
                builder::stopSequences,
                builder::randomSeed,
                builder::timeout,
                builder::logRequests,
                builder::logResponses,
                null);

        if (chatModelConfig.getSafePrompt() != null) {
            builder.safePrompt(chatModelConfig.getSafePrompt());
        }

        // Same format mapping as the blocking model: case-insensitive JSON or TEXT, with unknown
        // values warned about and set to TEXT.
        if (!AiUtils.empty(chatModelConfig.getResponseFormat())) {
            String formatString = chatModelConfig.getResponseFormat().toUpperCase();
            if ("JSON".equals(formatString)) {
                builder.responseFormat(ResponseFormat.JSON);
            } else if ("TEXT".equals(formatString)) {
                builder.responseFormat(ResponseFormat.TEXT);
            } else {
                CFLogs.SERVER_LOG.warn(RB.getString(LLMServiceHelper.class, "providerMistralInvalidResponseFormat", chatModelConfig.getResponseFormat()));
                builder.responseFormat(ResponseFormat.TEXT);
            }
        }

        builder.httpClientBuilder(AiUtils.createHttpClientBuilder(chatModelConfig));

        CFLogs.SERVER_LOG.debug("Creating Mistral AI streaming chat model with configuration");
        // Each call returns a new streaming model built from the config's current state.
        return builder.build();
    }
}
