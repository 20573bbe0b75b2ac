/*
 * Builds a CFChatModel from a ColdFusion struct config and a provider name. The struct is
 * validated into a ChatModelConfig. A provider is picked by case-insensitive name from a fixed
 * registry and given that config, then asked for a blocking model, a streaming model and a token
 * estimator, which are wrapped together. Provider instances are created once per service and
 * reused by every call, so each call sets the config on a shared instance before creating models.
 * A separate path builds an AI service through a new AiServiceProvider per call.
 */
package coldfusion.ai.llm.service;

import coldfusion.ai.AIExceptions;
import coldfusion.ai.llm.LLMServiceHelper;
import coldfusion.ai.llm.config.ChatModelConfig;
import coldfusion.ai.llm.config.consumervalidator.ChatModelConfigConsumerValidator;
import coldfusion.ai.llm.modelwrapper.chatmodel.CFChatModel;
import coldfusion.ai.llm.provider.ChatModelProvider;
import coldfusion.ai.llm.provider.impl.AiServiceProvider;
import coldfusion.ai.llm.provider.impl.AnthropicProvider;
import coldfusion.ai.llm.provider.impl.AzureOpenAiProvider;
import coldfusion.ai.llm.provider.impl.GeminiProvider;
import coldfusion.ai.llm.provider.impl.MistralProvider;
import coldfusion.ai.llm.provider.impl.OllamaProvider;
import coldfusion.ai.llm.provider.impl.OpenAiProvider;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.cloud.validator.FieldValidationFailedException;
import coldfusion.log.CFLogs;
import coldfusion.runtime.Struct;
import coldfusion.util.RB;

import com.fasterxml.jackson.databind.ObjectMapper;

import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.chat.StreamingChatModel;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Internal service class to create a cf chat model
 */
public class CFChatModelService {
    private final ObjectMapper objectMapper;
    /**
     * Keys are all lowercase and lookups lowercase the requested name, so "Gemini" and "GEMINI"
     * both resolve to the GeminiProvider stored under "gemini".
     */
    private final Map<String, ChatModelProvider> serviceProviderMap;

    public CFChatModelService() {
        this.objectMapper = new ObjectMapper();
        this.serviceProviderMap = new HashMap<>();
        this.serviceProviderMap.put("openai", new OpenAiProvider());
        this.serviceProviderMap.put("ollama", new OllamaProvider());
        this.serviceProviderMap.put("mistral", new MistralProvider());
        this.serviceProviderMap.put("anthropic", new AnthropicProvider());
        this.serviceProviderMap.put("gemini", new GeminiProvider());
        this.serviceProviderMap.put("azureopenai", new AzureOpenAiProvider());
    }

    private ChatModelConfig createModelConfig(Map<String, Object> params) {
        try {
            return objectMapper.convertValue(params, ChatModelConfig.class);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Failed to parse model configuration");
        }
    }

    /**
     * A null name and an unknown name both fail with the same config exception; the null case
     * reports the text "null" because calling toLowerCase on null would throw first.
     */
    private ChatModelProvider getLLMServiceProvider(String provider) {
        if (provider == null) {
            throw new AIExceptions.ChatModelConfigException("PROVIDER", "null", "Provide a valid provider name.");
        }
        return Optional.ofNullable(serviceProviderMap.get(provider.toLowerCase()))
                .orElseThrow(() -> new AIExceptions.ChatModelConfigException("PROVIDER", provider, "Provide a valid provider name."));
    }

    public CFChatModel createChatService(String provider, Struct structConfig) {
        try {
            ChatModelConfig chatModelConfig = new ChatModelConfig();
            // Copies and validates the struct fields into the fresh config using the per-field
            // consumer map; a bad field surfaces as FieldValidationFailedException.
            ValidatorFiller.INSTANCE.fillObject(chatModelConfig, structConfig, ChatModelConfigConsumerValidator.INSTANCE.getConsumerMap(), false);

            ChatModelProvider llmServiceProvider = getLLMServiceProvider(provider);
            // The config must be set before the create calls below, since the provider builds its
            // models from whatever config it currently holds.
            llmServiceProvider.setChatModelConfig(chatModelConfig);

            ChatModel chatModel = llmServiceProvider.createChatModel();
            StreamingChatModel streamingChatModel = llmServiceProvider.createStreamingChatModel();
            CFChatModel cfChatModel = new CFChatModel(chatModel, streamingChatModel);
            cfChatModel.setModelName(chatModelConfig.getModelName());
            cfChatModel.setTokenCountEstimator(llmServiceProvider.getTokenCountEstimator());

            return cfChatModel;
        } catch (AIExceptions.ChatModelConfigException | FieldValidationFailedException chatModelConfigException) {
            throw chatModelConfigException;
        } catch (Exception exception) {
            CFLogs.SERVER_LOG.error(RB.getString(LLMServiceHelper.class, "logErrorCreatingChatModel", provider), exception);
            throw new AIExceptions.ChatModelGenericConfigException();
        }
    }

    /**
     * Validation runs before creation, so invalid params fail before any service is built.
     */
    public Object createAiService(Struct params) {
        AiServiceProvider aiServiceProvider = new AiServiceProvider();
        aiServiceProvider.validateAiServiceModelParams(params);
        return aiServiceProvider.createAiService();
    }
}
