/*
 * Builds Google AI Gemini chat, streaming chat and token-count models from a ChatModelConfig that
 * must be supplied through setChatModelConfig first, because every factory method reads the shared
 * field without a null check. Both chat factories check apiKey and modelName and run the Gemini
 * checks. They then map the config onto a langchain4j builder through AiUtils helpers and add the
 * Gemini-only options: topK, code execution, JSON response format and an HTTP client builder. The
 * streaming path mirrors the blocking one, except that no retry count is passed.
 */
package coldfusion.ai.llm.provider.impl;

import coldfusion.ai.AIConstants;
import coldfusion.ai.AiUtils;
import coldfusion.ai.llm.LLMServiceHelper;
import coldfusion.ai.llm.config.ChatModelConfig;
import coldfusion.ai.llm.provider.ChatModelProvider;
import coldfusion.log.CFLogs;
import coldfusion.util.RB;

import dev.langchain4j.http.client.jdk.JdkHttpClientBuilder;
import dev.langchain4j.model.TokenCountEstimator;
import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.model.chat.request.ResponseFormat;
import dev.langchain4j.model.googleai.GoogleAiGeminiChatModel;
import dev.langchain4j.model.googleai.GoogleAiGeminiStreamingChatModel;
import dev.langchain4j.model.googleai.GoogleAiGeminiTokenCountEstimator;

public class GeminiProvider implements ChatModelProvider {
    /**
     * Shared by all factory methods; it stays null until setChatModelConfig runs, so calling a
     * factory earlier dereferences null.
     */
    private ChatModelConfig chatModelConfig;

    @Override
    public void setChatModelConfig(ChatModelConfig config) {
        this.chatModelConfig = config;
    }

    @Override
    public ChatModel createChatModel() {
        // These checks run before any builder is created, and they cover only the two values
        // Gemini cannot work without.
        AiUtils.validateStringWithProvider("APIKEY", chatModelConfig.getApiKey(),
                "%s chat model requires apiKey", "Google AI Gemini");
        AiUtils.validateStringWithProvider("MODELNAME", chatModelConfig.getModelName(),
                "%s chat model requires modelName", "Google AI Gemini");

        validateGeminiSpecificParams();

        GoogleAiGeminiChatModel.GoogleAiGeminiChatModelBuilder geminiChatModelBuilder = GoogleAiGeminiChatModel.builder();

        AiUtils.applyBasicConfiguration(chatModelConfig,
                geminiChatModelBuilder::baseUrl,
                geminiChatModelBuilder::apiKey,
                geminiChatModelBuilder::modelName,
                geminiChatModelBuilder::listeners);

        // Method references are positional and map config values onto builder setters. The two
        // null slots give no setter for those parameters, and the last slot wires maxRetries.
        AiUtils.applyCoreParameters(chatModelConfig,
                geminiChatModelBuilder::temperature,
                geminiChatModelBuilder::topP,
                geminiChatModelBuilder::maxOutputTokens,
                geminiChatModelBuilder::stopSequences,
                null,
                geminiChatModelBuilder::timeout,
                geminiChatModelBuilder::logRequestsAndResponses,
                null,
                geminiChatModelBuilder::maxRetries);

        // Applied only when configured, so an unset topK leaves the builder's own default in
        // place.
        if (chatModelConfig.getTopK() != null) {
            geminiChatModelBuilder.topK(chatModelConfig.getTopK());
        }

        if (chatModelConfig.getAllowCodeExecution() != null) {
            geminiChatModelBuilder.allowCodeExecution(chatModelConfig.getAllowCodeExecution());
        }

        // The match ignores case, so "json" or "Json" both select ResponseFormat.JSON. Any other
        // value, such as "xml", only logs a warning, and the model is still built with no response
        // format set.
        if (!AiUtils.empty(chatModelConfig.getResponseFormat())) {
            String formatString = chatModelConfig.getResponseFormat().toUpperCase();
            if ("JSON".equals(formatString)) {
                geminiChatModelBuilder.responseFormat(ResponseFormat.JSON);
            } else {
                CFLogs.SERVER_LOG.warn(RB.getString(LLMServiceHelper.class, "providerGeminiInvalidResponseFormat", chatModelConfig.getResponseFormat()));
            }
        }

        // The HTTP client builder comes from the same config, so transport settings stay in line
        // with the other providers that use AiUtils.
        geminiChatModelBuilder.httpClientBuilder(AiUtils.createHttpClientBuilder(chatModelConfig));

        CFLogs.SERVER_LOG.debug("Creating Google AI Gemini chat model with configuration");
        return geminiChatModelBuilder.build();
    }

    @Override
    public StreamingChatModel createStreamingChatModel() {
        AiUtils.validateStringWithProvider("APIKEY", chatModelConfig.getApiKey(),
                "%s chat model requires apiKey", "Google AI Gemini");
        AiUtils.validateStringWithProvider("MODELNAME", chatModelConfig.getModelName(),
                "%s chat model requires modelName", "Google AI Gemini");

        validateGeminiSpecificParams();

        GoogleAiGeminiStreamingChatModel.GoogleAiGeminiStreamingChatModelBuilder builder = GoogleAiGeminiStreamingChatModel.builder();

        AiUtils.applyBasicConfiguration(chatModelConfig,
                builder::baseUrl,
                builder::apiKey,
                builder::modelName,
                builder::listeners);

        // Same mapping as the blocking model, but the final slot is null, so no retry count
        // reaches the streaming builder.
        AiUtils.applyCoreParameters(chatModelConfig,
                builder::temperature,
                builder::topP,
                builder::maxOutputTokens,
                builder::stopSequences,
                null,
                builder::timeout,
                builder::logRequestsAndResponses,
                null,
                null);

        if (chatModelConfig.getTopK() != null) {
            builder.topK(chatModelConfig.getTopK());
        }

        if (chatModelConfig.getAllowCodeExecution() != null) {
            builder.allowCodeExecution(chatModelConfig.getAllowCodeExecution());
        }

        if (!AiUtils.empty(chatModelConfig.getResponseFormat())) {
            String formatString = chatModelConfig.getResponseFormat().toUpperCase();
            if ("JSON".equals(formatString)) {
                builder.responseFormat(ResponseFormat.JSON);
            } else {
                CFLogs.SERVER_LOG.warn(RB.getString(LLMServiceHelper.class, "providerGeminiInvalidResponseFormat", chatModelConfig.getResponseFormat()));
            }
        }

        builder.httpClientBuilder(AiUtils.createHttpClientBuilder(chatModelConfig));

        CFLogs.SERVER_LOG.debug("Creating Google AI Gemini streaming chat model with configuration");
        return builder.build();
    }

    /**
     * Shared by both chat factories. It checks topK against the Gemini typical maximum and logs
     * only when code execution is explicitly turned on.
     */
    private void validateGeminiSpecificParams() {
        AiUtils.validateTopK(chatModelConfig.getTopK(), AIConstants.GEMINI_TOP_K_TYPICAL_MAX, "Google AI Gemini");

        // The null test comes first because unboxing a null Boolean would throw; both null and
        // false log nothing.
        if (chatModelConfig.getAllowCodeExecution() != null && chatModelConfig.getAllowCodeExecution()) {
            CFLogs.SERVER_LOG.info(RB.getString(LLMServiceHelper.class, "providerGeminiCodeExecutionEnabled"));
        }
    }

    @Override
    public TokenCountEstimator getTokenCountEstimator() {
        // Skips the apiKey and modelName validation and uses a fresh JdkHttpClientBuilder rather
        // than the config-derived one. Only the model name and API key are copied from the config.
        return GoogleAiGeminiTokenCountEstimator.builder()
                .modelName(chatModelConfig.getModelName())
                .httpClientBuilder(new JdkHttpClientBuilder())
                .apiKey(chatModelConfig.getApiKey())
                .build();
    }
}
