/*
 * Builds LangChain4j Azure OpenAI chat models, blocking and streaming, from the ChatModelConfig
 * stored by setChatModelConfig, which must be called before either factory. Both factories run the
 * same sequence: require apiKey, baseUrl and modelName, run the Azure-specific checks, map shared
 * settings through AiUtils onto Azure-named setters, add penalties, logit bias, service version
 * and user, map the response format, then build. Optional values are forwarded only when present,
 * so unset ones leave the builder as it is.
 */
package coldfusion.ai.llm.provider.impl;

import coldfusion.ai.AIConstants;
import coldfusion.ai.AiUtils;
import coldfusion.ai.llm.config.ChatModelConfig;
import coldfusion.ai.llm.provider.ChatModelProvider;
import coldfusion.log.CFLogs;

import dev.langchain4j.model.azure.AzureOpenAiChatModel;
import dev.langchain4j.model.azure.AzureOpenAiStreamingChatModel;
import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.model.chat.request.ResponseFormat;

import java.util.HashMap;
import java.util.Map;

public class AzureOpenAiProvider implements ChatModelProvider {

    /**
     * Read by both factories on every call; it stays null until the setter runs, and either
     * factory called before then dereferences null.
     */
    private ChatModelConfig chatModelConfig;

    @Override
    public void setChatModelConfig(ChatModelConfig chatModelConfig) {
        this.chatModelConfig = chatModelConfig;
    }

    @Override
    public ChatModel createChatModel() {
        // Essential validations
        AiUtils.validateStringWithProvider("APIKEY", chatModelConfig.getApiKey(), "%s chat model requires apiKey", "Azure OpenAI");
        // Azure requires an explicit endpoint, so baseUrl is mandatory here; modelName is checked
        // as the deployment name.
        AiUtils.validateStringWithProvider("BASEURL", chatModelConfig.getBaseUrl(), "%s chat model requires endpoint (baseUrl)", "Azure OpenAI");
        AiUtils.validateStringWithProvider("MODELNAME", chatModelConfig.getModelName(), "%s chat model requires deployment name (modelName)", "Azure OpenAI");
        // Field-format checks run after the required strings and before any builder is created.
        validateAzureOpenAiSpecificParams();
        // The shared AiUtils calls below use Azure setter names: endpoint takes baseUrl,
        // deploymentName takes modelName, stop takes the stop sequences, and the single
        // logRequestsAndResponses flag sits in the request-logging slot with no response-logging
        // setter.
        AzureOpenAiChatModel.Builder azureOpenAiChatModelBuilder = AzureOpenAiChatModel.builder();
        // Apply common configuration
        AiUtils.applyBasicConfiguration(chatModelConfig,
                azureOpenAiChatModelBuilder::endpoint,
                azureOpenAiChatModelBuilder::apiKey,
                azureOpenAiChatModelBuilder::deploymentName,
                azureOpenAiChatModelBuilder::listeners);
        // Apply common core parameters
        AiUtils.applyCoreParameters(chatModelConfig,
                azureOpenAiChatModelBuilder::temperature,
                azureOpenAiChatModelBuilder::topP,
                azureOpenAiChatModelBuilder::maxTokens,
                azureOpenAiChatModelBuilder::stop,
                null,
                azureOpenAiChatModelBuilder::timeout,
                azureOpenAiChatModelBuilder::logRequestsAndResponses,
                null,
                azureOpenAiChatModelBuilder::maxRetries);
        // Apply penalty parameters for OpenAI-compatible providers
        AiUtils.applyPenaltyParameters(chatModelConfig,
                azureOpenAiChatModelBuilder::frequencyPenalty,
                azureOpenAiChatModelBuilder::presencePenalty);
        // Convert logitBias to a map of string keys and integer values
        if (chatModelConfig.getLogitbias() != null && !chatModelConfig.getLogitbias().isEmpty()) {
            // Keys become strings and values ints, so config maps with numeric or string entries
            // both fit; for example {50256: "-100"} becomes {"50256": -100}.
            Map<String, Integer> azureLogitBias = new HashMap<>();
            for (Map.Entry<?, ?> entry : chatModelConfig.getLogitbias().entrySet()) {
                // Integer.parseInt accepts only whole-number text, so a value such as 5.0 throws
                // NumberFormatException and stops the build; a null value throws at toString().
                azureLogitBias.put(String.valueOf(entry.getKey()), Integer.parseInt(entry.getValue().toString()));
            }
            azureOpenAiChatModelBuilder.logitBias(azureLogitBias);
        }
        // Azure-specific parameters
        if (!AiUtils.empty(chatModelConfig.getServiceVersion())) {
            // serviceVersion has already passed the date-format check in
            // validateAzureOpenAiSpecificParams by the time it is set here.
            azureOpenAiChatModelBuilder.serviceVersion(chatModelConfig.getServiceVersion());
        }
        if (!AiUtils.empty(chatModelConfig.getUser())) {
            azureOpenAiChatModelBuilder.user(chatModelConfig.getUser());
        }
        // Response format - only JSON is mapped
        if (!AiUtils.empty(chatModelConfig.getResponseFormat())) {
            // Upper-casing makes the match case-insensitive, so "json" and "Json" both map to
            // ResponseFormat.JSON; any other value, such as "text", sets nothing and logs nothing.
            String formatString = chatModelConfig.getResponseFormat().toUpperCase();
            if ("JSON".equals(formatString)) {
                azureOpenAiChatModelBuilder.responseFormat(ResponseFormat.JSON);
            }
        }
        CFLogs.SERVER_LOG.debug("Creating Azure OpenAI chat model with configuration");
        // Each call returns a newly built model, so earlier instances keep the settings they were
        // built with.
        return azureOpenAiChatModelBuilder.build();
    }

    @Override
    public StreamingChatModel createStreamingChatModel() {
        // Essential validations
        AiUtils.validateStringWithProvider("APIKEY", chatModelConfig.getApiKey(), "%s chat model requires apiKey", "Azure OpenAI");
        AiUtils.validateStringWithProvider("BASEURL", chatModelConfig.getBaseUrl(), "%s chat model requires endpoint (baseUrl)", "Azure OpenAI");
        AiUtils.validateStringWithProvider("MODELNAME", chatModelConfig.getModelName(), "%s chat model requires deployment name (modelName)", "Azure OpenAI");
        validateAzureOpenAiSpecificParams();
        // Same steps as createChatModel, including the retry setter, so both factories apply
        // identical settings for the same config.
        AzureOpenAiStreamingChatModel.Builder builder = AzureOpenAiStreamingChatModel.builder();
        // Apply common configuration
        AiUtils.applyBasicConfiguration(chatModelConfig,
            builder::endpoint,
            builder::apiKey,
            builder::deploymentName,
            builder::listeners);
        // Apply common core parameters
        AiUtils.applyCoreParameters(chatModelConfig,
            builder::temperature,
            builder::topP,
            builder::maxTokens,
            builder::stop,
            null,
            builder::timeout,
            builder::logRequestsAndResponses,
            null,
            builder::maxRetries);
        // Apply penalty parameters for OpenAI-compatible providers
        AiUtils.applyPenaltyParameters(chatModelConfig,
            builder::frequencyPenalty,
            builder::presencePenalty);
        // Convert logitBias to a map of string keys and integer values
        if (chatModelConfig.getLogitbias() != null && !chatModelConfig.getLogitbias().isEmpty()) {
            Map<String, Integer> azureLogitBias = new HashMap<>();
            for (Map.Entry<?, ?> entry : chatModelConfig.getLogitbias().entrySet()) {
                // Same conversion as the blocking factory: {50256: "-100"} becomes {"50256":
                // -100}, and non-integer text such as 5.0 throws NumberFormatException.
                azureLogitBias.put(String.valueOf(entry.getKey()), Integer.parseInt(entry.getValue().toString()));
            }
            builder.logitBias(azureLogitBias);
        }
        // Azure-specific parameters
        if (!AiUtils.empty(chatModelConfig.getServiceVersion())) {
            builder.serviceVersion(chatModelConfig.getServiceVersion());
        }
        if (!AiUtils.empty(chatModelConfig.getUser())) {
            builder.user(chatModelConfig.getUser());
        }
        // Response format - only JSON is mapped
        if (!AiUtils.empty(chatModelConfig.getResponseFormat())) {
            // Case-insensitive like the blocking factory; only "JSON" in any letter case is
            // mapped.
            String formatString = chatModelConfig.getResponseFormat().toUpperCase();
            if ("JSON".equals(formatString)) {
                builder.responseFormat(ResponseFormat.JSON);
            }
        }
        CFLogs.SERVER_LOG.debug("Creating Azure OpenAI streaming chat model with configuration");
        return builder.build();
    }

    /**
     * Shared by both factories: serviceVersion goes through the date-format check with its flag
     * set to true, user is limited to AZURE_USER_MAX_LENGTH, and the logit-bias map is checked
     * before the factories convert it.
     */
    private void validateAzureOpenAiSpecificParams() {
        AiUtils.validateDateFormat(chatModelConfig.getServiceVersion(), "SERVICEVERSION", true, "Azure OpenAI");
        AiUtils.validateStringLength(chatModelConfig.getUser(), "USER", AIConstants.AZURE_USER_MAX_LENGTH, "Azure OpenAI");
        AiUtils.validateLogitBias(chatModelConfig.getLogitbias(), "Azure OpenAI");
    }
}
