package coldfusion.ai.llm;

import coldfusion.ai.llm.service.CFChatModelService;
import coldfusion.runtime.Struct;

public class LLMServiceHelper {

    /**
     * Creates an AI service instance with the specified configuration.
     *
     * <p>This method initializes a {@link CFChatModelService} to configure and create an AI service
     * based on the provided {@code config} structure.
     *
     * @param config The struct containing the configuration for the AI model and service.
     * @return The created AI service instance.
     */
    public static Object createAiService(Struct config) {
        CFChatModelService llmChatModelService = new CFChatModelService();
        return llmChatModelService.createAiService(config);
    }

    /**
     * Creates a chat model instance with the specified configuration.
     *
     * <p>This method initializes a {@link CFChatModelService} and delegates the creation of the chat model
     * to the {@link CFChatModelService#createChatService(String, Struct)} method. The method retrieves the
     * chat model provider from the {@code config} and calls the appropriate service to create the chat model.
     *
     * @param config The struct containing the configuration for the chat model.
     * It must include a "PROVIDER" key that specifies the chat model provider.
     * @return The created chat model instance.
     */
    public static Object createChatModel(Struct config) {
        CFChatModelService llmChatModelService = new CFChatModelService();
        String provider = (String) config.get("PROVIDER");

        return llmChatModelService.createChatService(provider,config);
    }

}
