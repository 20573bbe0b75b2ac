/*
 * Builds LangChain4j Anthropic chat models, both blocking and streaming, and an Anthropic
 * token-count estimator, all from one ChatModelConfig held by the provider. The config must be
 * supplied through setChatModelConfig before any factory method runs, because each one reads the
 * field directly. Both model factories follow the same order: required-string checks,
 * Anthropic-specific checks, shared setup through AiUtils, optional Anthropic settings, a
 * response-format warning, then the HTTP client builder and build(). Optional values are forwarded
 * only when set, so unset ones keep whatever the library builder already holds.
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
import dev.langchain4j.model.anthropic.AnthropicChatModel;
import dev.langchain4j.model.anthropic.AnthropicStreamingChatModel;
import dev.langchain4j.model.anthropic.AnthropicTokenCountEstimator;
import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.chat.StreamingChatModel;

public class AnthropicProvider implements ChatModelProvider {

    /**
     * Read afresh by all three factory methods on every call, so a config replaced between calls
     * affects only models built afterwards; it stays null until the setter runs, and any factory
     * call before then dereferences null.
     */
    private ChatModelConfig chatModelConfig;

    @Override
    public void setChatModelConfig(ChatModelConfig chatModelConfig) {
        this.chatModelConfig = chatModelConfig;
    }

    @Override
    public ChatModel createChatModel() {
        // apiKey and modelName are checked first, ahead of any builder work; the format checks on
        // apiVersion and topK follow in validateAnthropicSpecificParams.
        AiUtils.validateStringWithProvider("APIKEY", chatModelConfig.getApiKey(), "%s chat model requires apiKey", "Anthropic");
        AiUtils.validateStringWithProvider("MODELNAME", chatModelConfig.getModelName(), "%s chat model requires modelName", "Anthropic");
        validateAnthropicSpecificParams();
        AnthropicChatModel.AnthropicChatModelBuilder anthropicChatModelBuilder = AnthropicChatModel.builder();
        // Apply common configuration
        AiUtils.applyBasicConfiguration(chatModelConfig,
            anthropicChatModelBuilder::baseUrl,
            anthropicChatModelBuilder::apiKey,
            anthropicChatModelBuilder::modelName,
            anthropicChatModelBuilder::listeners);
        // Apply common core parameters
        AiUtils.applyCoreParameters(chatModelConfig,
            anthropicChatModelBuilder::temperature,
            anthropicChatModelBuilder::topP,
            anthropicChatModelBuilder::maxTokens,
            anthropicChatModelBuilder::stopSequences,
            null,
            anthropicChatModelBuilder::timeout,
            anthropicChatModelBuilder::logRequests,
            anthropicChatModelBuilder::logResponses,
            anthropicChatModelBuilder::maxRetries);
        // Anthropic-specific parameters
        if (chatModelConfig.getTopK() != null) {
            // topK is a boxed value tested only against null, so an explicit 0 is still forwarded,
            // while an unset value leaves the builder untouched; the string options below use
            // AiUtils.empty instead, which also skips empty text.
            anthropicChatModelBuilder.topK(chatModelConfig.getTopK());
        }
        if (!AiUtils.empty(chatModelConfig.getApiVersion())) {
            anthropicChatModelBuilder.version(chatModelConfig.getApiVersion());
        }
        if (!AiUtils.empty(chatModelConfig.getBeta())) {
            anthropicChatModelBuilder.beta(chatModelConfig.getBeta());
        }
        // Anthropic-specific features
        if (chatModelConfig.getCacheSystemMessages() != null) {
            // The caching flags are tested only against null, so an explicit false is forwarded
            // just like true.
            anthropicChatModelBuilder.cacheSystemMessages(chatModelConfig.getCacheSystemMessages());
        }
        if (chatModelConfig.getCacheTools() != null) {
            anthropicChatModelBuilder.cacheTools(chatModelConfig.getCacheTools());
        }
        if (!AiUtils.empty(chatModelConfig.getThinkingType())) {
            anthropicChatModelBuilder.thinkingType(chatModelConfig.getThinkingType());
        }
        if (chatModelConfig.getThinkingBudgetTokens() != null) {
            // The token budget is forwarded whether or not a thinking type was set; neither value
            // is checked against the other here.
            anthropicChatModelBuilder.thinkingBudgetTokens(chatModelConfig.getThinkingBudgetTokens());
        }
        // Response format is not applied for Anthropic; log a warning if it is set
        if (!AiUtils.empty(chatModelConfig.getResponseFormat())) {
            // The format is dropped rather than rejected: the model is still built, and a warning
            // is logged on every creation where the value is set, using message text looked up by
            // key against LLMServiceHelper.
            CFLogs.SERVER_LOG.warn(RB.getString(LLMServiceHelper.class, "providerAnthropicResponseFormatNotSupported"));
        }
        // Configure HTTP client
        anthropicChatModelBuilder.httpClientBuilder(AiUtils.createHttpClientBuilder(chatModelConfig));
        CFLogs.SERVER_LOG.debug("Creating Anthropic chat model with configuration");
        // Each call returns a newly built model, so callers holding an earlier instance keep its
        // settings.
        return anthropicChatModelBuilder.build();
    }

	@Override
	public StreamingChatModel createStreamingChatModel() {
        // Mirrors createChatModel step for step, including the same validations and warning; the
        // shared parameters differ only in that no retry setter is passed.
        AiUtils.validateStringWithProvider("APIKEY", chatModelConfig.getApiKey(), "%s chat model requires apiKey", "Anthropic");
        AiUtils.validateStringWithProvider("MODELNAME", chatModelConfig.getModelName(), "%s chat model requires modelName", "Anthropic");
		validateAnthropicSpecificParams();
		AnthropicStreamingChatModel.AnthropicStreamingChatModelBuilder builder = AnthropicStreamingChatModel.builder();
		// Apply common configuration
		AiUtils.applyBasicConfiguration(chatModelConfig, builder::baseUrl, builder::apiKey, builder::modelName, builder::listeners);
		// Apply common core parameters (no maxRetries for streaming)
		AiUtils.applyCoreParameters(chatModelConfig, builder::temperature, builder::topP, builder::maxTokens,
			builder::stopSequences, null, builder::timeout, builder::logRequests, builder::logResponses, null);
		// Anthropic-specific parameters
		if (chatModelConfig.getTopK() != null) {
			builder.topK(chatModelConfig.getTopK());
		}
		if (!AiUtils.empty(chatModelConfig.getApiVersion())) {
			builder.version(chatModelConfig.getApiVersion());
		}
		if (!AiUtils.empty(chatModelConfig.getBeta())) {
			builder.beta(chatModelConfig.getBeta());
		}
		// Anthropic-specific features
		if (chatModelConfig.getCacheSystemMessages() != null) {
			builder.cacheSystemMessages(chatModelConfig.getCacheSystemMessages());
		}
		if (chatModelConfig.getCacheTools() != null) {
			builder.cacheTools(chatModelConfig.getCacheTools());
		}
		if (!AiUtils.empty(chatModelConfig.getThinkingType())) {
			builder.thinkingType(chatModelConfig.getThinkingType());
		}
		if (chatModelConfig.getThinkingBudgetTokens() != null) {
			builder.thinkingBudgetTokens(chatModelConfig.getThinkingBudgetTokens());
		}
		// Response format is not applied for Anthropic; log a warning if it is set
		if (!AiUtils.empty(chatModelConfig.getResponseFormat())) {
			CFLogs.SERVER_LOG.warn(RB.getString(LLMServiceHelper.class, "providerAnthropicResponseFormatNotSupported"));
		}
		// Configure HTTP client
		builder.httpClientBuilder(AiUtils.createHttpClientBuilder(chatModelConfig));
		CFLogs.SERVER_LOG.debug("Creating Anthropic streaming chat model with configuration");
		// Built with the same HTTP client configuration as the blocking model, so timeouts and
		// client settings match for a given config.
		return builder.build();
	}

    /**
     * Shared by both model factories: apiVersion goes through the date-format check with its flag
     * set to false, and topK is checked against ANTHROPIC_TOP_K_TYPICAL_MAX, with messages
     * labelled by the provider name.
     */
    private void validateAnthropicSpecificParams() {
        AiUtils.validateDateFormat(chatModelConfig.getApiVersion(), "APIVERSION", false, "Anthropic");
        AiUtils.validateTopK(chatModelConfig.getTopK(), AIConstants.ANTHROPIC_TOP_K_TYPICAL_MAX, "Anthropic");
    }

    /**
     * Unlike the model factories, no required-field checks run here, so modelName and apiKey reach
     * the estimator builder as they are, even when empty.
     */
    @Override
    public TokenCountEstimator getTokenCountEstimator() {
        AnthropicTokenCountEstimator.Builder estimatorBuilder = AnthropicTokenCountEstimator.builder();
        if (!AiUtils.empty(chatModelConfig.getBaseUrl())) {
            // baseUrl is set only when non-empty; otherwise the builder keeps its own value.
            estimatorBuilder.baseUrl(chatModelConfig.getBaseUrl());
        }
        // Only the timeout and logging slots receive setters; the sampling, stop and retry slots
        // are null, so only those three config values are copied onto the estimator.
        AiUtils.applyCoreParameters(chatModelConfig, null, null, null, null, null, estimatorBuilder::timeout,
            estimatorBuilder::logRequests, estimatorBuilder::logResponses, null);
        return estimatorBuilder
            .modelName(chatModelConfig.getModelName())
            .httpClientBuilder(AiUtils.createHttpClientBuilder(chatModelConfig))
            .apiKey(chatModelConfig.getApiKey())
            .build();
    }
}
