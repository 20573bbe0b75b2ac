/*
 * Turns a CFML configuration struct into a configured langchain4j AI service.
 * validateAiServiceModelParams must run first: it fills the aiServiceModelConfig field, and
 * createAiService then reads that field to pick one of four builders, streaming or not, with one
 * shared chat memory or a memory per user. Every builder attaches retrieval, function tools, input
 * and output guardrails, chat memory and optional monitoring listeners to an AiServices builder in
 * the same order, then wraps the built assistant in a CF service object. A static method
 * separately hands vector store ingestion to RAGPipelineBuilder.
 */
package coldfusion.ai.llm.provider.impl;

import coldfusion.ai.AIConstants;
import coldfusion.ai.AIExceptions;
import coldfusion.ai.llm.LLMServiceHelper;
import coldfusion.ai.llm.config.AiServiceModelConfig;
import coldfusion.ai.llm.config.ChatMemoryConfig;
import coldfusion.ai.llm.config.FunctionToolConfig;
import coldfusion.ai.llm.config.InputGuardrailConfig;
import coldfusion.ai.llm.config.MethodInfoConfig;
import coldfusion.ai.llm.config.OutputGuardrailConfig;
import coldfusion.ai.llm.config.consumervalidator.AiServiceConfigConsumerValidator;
import coldfusion.ai.llm.guardrail.CfcInputGuardrail;
import coldfusion.ai.llm.guardrail.CfcOutputGuardrail;
import coldfusion.ai.llm.memory.CacheChatMemoryStore;
import coldfusion.ai.llm.modelwrapper.aiservice.CFAiService;
import coldfusion.ai.llm.modelwrapper.aiservice.CFAiServicePerUser;
import coldfusion.ai.llm.modelwrapper.aiservice.ChatAssistant;
import coldfusion.ai.llm.modelwrapper.aiservice.ChatAssistantPerUser;
import coldfusion.ai.llm.streaming.CFStreamingResponseHandler;
import coldfusion.ai.mcp.client.McpClientWrapper;
import coldfusion.ai.mcp.server.tools.McpToolDefinition;
import coldfusion.ai.mcp.server.tools.McpToolRegistry;
import coldfusion.ai.mcp.utils.McpToolsConverter;
import coldfusion.ai.rag.consumer.RetrievalAugmentorConfigConsumer;
import coldfusion.ai.rag.exception.RAGException;
import coldfusion.ai.rag.logging.RAGLogger;
import coldfusion.ai.rag.pipeline.RAGPipelineBuilder;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.log.CFLogs;
import coldfusion.monitor.Configuration;
import coldfusion.monitor.ai.listeners.CFAiServiceCompletedListener;
import coldfusion.monitor.ai.listeners.CFAiServiceErrorListener;
import coldfusion.monitor.ai.listeners.CFAiServiceResponseReceivedListener;
import coldfusion.monitor.ai.listeners.CFAiServiceStartedListener;
import coldfusion.monitor.ai.listeners.CFInputGuardrailListener;
import coldfusion.monitor.ai.listeners.CFOutputGuardrailListener;
import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;
import coldfusion.util.Key;
import coldfusion.util.RB;

import dev.langchain4j.agent.tool.ToolSpecification;
import dev.langchain4j.guardrail.InputGuardrail;
import dev.langchain4j.guardrail.OutputGuardrail;
import dev.langchain4j.memory.ChatMemory;
import dev.langchain4j.memory.chat.ChatMemoryProvider;
import dev.langchain4j.memory.chat.MessageWindowChatMemory;
import dev.langchain4j.memory.chat.TokenWindowChatMemory;
import dev.langchain4j.model.TokenCountEstimator;
import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.rag.RetrievalAugmentor;
import dev.langchain4j.service.AiServices;
import dev.langchain4j.service.tool.ToolExecutor;
import dev.langchain4j.store.memory.chat.ChatMemoryStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AiServiceProvider {

    /**
     * Holds the parsed configuration that every builder method reads; it is replaced on each
     * successful pass of validateAiServiceModelParams past the CHATMODEL check, and stays null
     * until then.
     */
    AiServiceModelConfig aiServiceModelConfig;

    /**
     * Top-level keys are wrapped with Key.getInstance before lookup, while the nested tool maps
     * further down are read with plain string keys.
     */
    private boolean containsKeyIgnoreCase(Struct params, String keyStr) {
        return params.containsKey(Key.getInstance(keyStr));
    }

    private Object getIgnoreCase(Struct params, String keyStr) {
        return params.get(Key.getInstance(keyStr));
    }

    /**
     * Rejects a null or empty struct and a struct without CHATMODEL, then fills a fresh config
     * through the validator consumers and parses TOOLS and the guardrail lists by hand;
     * createAiService depends on this having run first.
     */
    public void validateAiServiceModelParams(Struct params) {
        CFLogs.SERVER_LOG.debug("validating ai service config");
        if (params == null || params.size() == 0) {
            throw new AIExceptions.AIServiceConfigEmptyException();
        }


        // chat model
        if (!containsKeyIgnoreCase(params, "CHATMODEL")) {
            // Thrown before the field is reassigned, so a failed validation leaves any earlier
            // config in place.
            throw new AIExceptions.AIServiceConfigNotFoundException("CHATMODEL");
        }
        aiServiceModelConfig = new AiServiceModelConfig();
        // The consumer map from AiServiceConfigConsumerValidator decides which top-level keys are
        // validated and copied into the config; TOOLS and the guardrail lists are then set
        // explicitly below.
        ValidatorFiller.INSTANCE.fillObject(aiServiceModelConfig, params, AiServiceConfigConsumerValidator.INSTANCE.getConsumerMap(), false);


        // Tools parse: Expected shape:
        // [{ MCPCLIENT:[], CFC:"", METHODS:[{METHOD:"", DESCRIPTION:""}]}]
        if (containsKeyIgnoreCase(params, "TOOLS")) {
            // A TOOLS value that is not a List fails here with ClassCastException; each element
            // must be a Map, which the loop enforces as it iterates.
            List<Map<String, Object>> toolsRaw = (List<Map<String, Object>>) getIgnoreCase(params, "TOOLS");
            List<FunctionToolConfig> tools = new ArrayList<>();

            for (Map<String, Object> tool : toolsRaw) {
                FunctionToolConfig cfg = new FunctionToolConfig();
                // Nested keys are looked up with exact upper-case strings on the raw map, so an
                // entry that spells them otherwise is treated as absent.
                if (tool.containsKey("MCPCLIENT")) {
                    cfg.setMcpClientWrapperList((List<McpClientWrapper>) tool.get("MCPCLIENT"));
                }
                if (tool.containsKey("CFC")) {
                    cfg.setCfcPath((String) tool.get("CFC"));
                }
                if (tool.containsKey("METHODS")) {
                    List<Map<String, Object>> rawMethods = (List<Map<String, Object>>) tool.get("METHODS");
                    List<MethodInfoConfig> methodList = new ArrayList<>();
                    for (Map<String, Object> m : rawMethods) {
                        MethodInfoConfig mic = new MethodInfoConfig();
                        // A method entry lacking METHOD or DESCRIPTION makes toString throw
                        // NullPointerException and aborts validation.
                        mic.setMethod(m.get("METHOD").toString());
                        mic.setDescription(m.get("DESCRIPTION").toString());
                        methodList.add(mic);
                    }
                    cfg.setMethodInfoList(methodList);
                }
                // Every entry is kept even when it has none of the three keys; such an empty
                // config has neither MCP clients nor a CFC path, so setFunctionTools skips it.
                tools.add(cfg);
            }
            aiServiceModelConfig.setTools(tools);
        }


        if (containsKeyIgnoreCase(params, "INPUTGUARDRAILS")) {
            // Each path becomes its own guardrail config, keeping list order, which is the order
            // the guardrails are later loaded and registered.
            List<String> inputGuardrailPaths = (List<String>) getIgnoreCase(params, "INPUTGUARDRAILS");
            List<InputGuardrailConfig> inputGuardrails = new ArrayList<>();
            for (String cfcPath : inputGuardrailPaths) {
                InputGuardrailConfig config = new InputGuardrailConfig();
                config.setCfcPath(cfcPath);
                inputGuardrails.add(config);
            }
            aiServiceModelConfig.setInputGuardrails(inputGuardrails);
        }
        if (containsKeyIgnoreCase(params, "OUTPUTGUARDRAILS")) {
            // Same per-path wrapping as the input guardrails, stored separately for the output
            // side.
            List<String> outputGuardrailPaths = (List<String>) getIgnoreCase(params, "OUTPUTGUARDRAILS");
            List<OutputGuardrailConfig> outputGuardrails = new ArrayList<>();
            for (String cfcPath : outputGuardrailPaths) {
                OutputGuardrailConfig config = new OutputGuardrailConfig();
                config.setCfcPath(cfcPath);
                outputGuardrails.add(config);
            }
            aiServiceModelConfig.setOutputGuardrails(outputGuardrails);
        }
    }

    /**
     * Create an AI Service instance.
     * If a streaming handler CFC is provided, creates a streaming AI service.
     * Otherwise, creates a standard non-streaming AI service.
     */
    public Object createAiService() {
        // Check if streaming handler CFC is provided
        if (aiServiceModelConfig.getStreamingHandlerCfc() != null
                && !aiServiceModelConfig.getStreamingHandlerCfc().trim().isEmpty()) {
            // Streaming AI Service
            if (aiServiceModelConfig.getChatMemory() != null && aiServiceModelConfig.getChatMemory().getPerUser()) {
                // A streaming handler path that is blank after trimming, such as "  ", counts as
                // no streaming; per-user memory is picked only when a chat memory config exists
                // and its perUser flag is true, and reading the field before validation throws
                // NullPointerException.
                return createAiServicePerUserStreaming();
            } else {
                return createAiServiceCommonStreaming();
            }
        }

        // Standard (non-streaming) AI Service
        if (aiServiceModelConfig.getChatMemory() != null && aiServiceModelConfig.getChatMemory().getPerUser()) {
            return createAiServicePerUser();
        } else {
            return createAiServiceCommon();
        }
    }

    /**
     * Builds one assistant whose single ChatMemory is shared by every conversation; the attach
     * steps run in a fixed order before build.
     */
    private Object createAiServiceCommon() {
        var aiServices = AiServices.builder(ChatAssistant.class);
        aiServices.chatModel(aiServiceModelConfig.getChatModel());

        setContentRetriever(aiServices);
        setFunctionTools(aiServices);
        setInputGuardrails(aiServices);
        setOutputGuardrails(aiServices);
        // The memory is returned as well as attached so the CF wrapper can reach the same instance
        // the assistant writes to.
        ChatMemory chatMemory = setChatMemory(aiServices);
        registerMonitoringListeners(aiServices);

        ChatAssistant chatAssistant = aiServices.build();
        return new CFAiService(chatAssistant, chatMemory, aiServiceModelConfig);
    }

    /**
     * Same steps as the shared variant, except a ChatMemoryProvider hands out one memory per user
     * id instead of a single shared memory.
     */
    private Object createAiServicePerUser() {
        var aiServices = AiServices.builder(ChatAssistantPerUser.class);
        aiServices.chatModel(aiServiceModelConfig.getChatModel());

        setContentRetriever(aiServices);
        setFunctionTools(aiServices);
        setInputGuardrails(aiServices);
        setOutputGuardrails(aiServices);
        ChatMemoryProvider chatMemoryProvider = setChatMemoryProvider(aiServices);
        registerMonitoringListeners(aiServices);

        ChatAssistantPerUser chatAssistantPerUser = aiServices.build();
        // The wrapper receives the provider rather than a memory, since memories exist only once a
        // user id is requested.
        return new CFAiServicePerUser(chatAssistantPerUser, chatMemoryProvider, aiServiceModelConfig);
    }

    /**
     * Create a streaming AI Service (non-per-user memory).
     * Uses the streamingHandlerCfc to configure streaming callbacks.
     */
    private Object createAiServiceCommonStreaming() {
        CFLogs.SERVER_LOG.info("Creating streaming AI service");

        // The handler wraps the configured CFC path and is created before the model check; it is
        // handed to the CF service wrapper, not to the langchain4j builder.
        CFStreamingResponseHandler streamingHandler = new CFStreamingResponseHandler(aiServiceModelConfig.getStreamingHandlerCfc());
        StreamingChatModel streamingChatModel = aiServiceModelConfig.getStreamingChatModel();

        // Chat models that yield no streaming counterpart end service creation here with a
        // configuration error.
        if (streamingChatModel == null) {
            throw new AIExceptions.AIServiceConfigException(
                    "Streaming is not supported by this chat model. The provider did not create a streaming model instance. " +
                            "Ensure you're using a recent version of the chat model that supports streaming."
            );
        }

        var aiServices = AiServices.builder(ChatAssistant.class);
        aiServices.chatModel(aiServiceModelConfig.getChatModel());
        // The blocking chat model is still set alongside the streaming one, so the same builder
        // carries both.
        aiServices.streamingChatModel(streamingChatModel);

        setContentRetriever(aiServices);
        setFunctionTools(aiServices);
        setInputGuardrails(aiServices);
        setOutputGuardrails(aiServices);
        ChatMemory chatMemory = setChatMemory(aiServices);
        registerMonitoringListeners(aiServices);

        ChatAssistant chatAssistant = aiServices.build();
        // The four-argument constructor is the streaming form of CFAiService; the non-streaming
        // path uses the three-argument one.
        return new CFAiService(chatAssistant, chatMemory, aiServiceModelConfig, streamingHandler);
    }

    /**
     * Create a streaming AI Service with per-user memory.
     * Uses the streamingHandlerCfc to configure streaming callbacks.
     */
    private Object createAiServicePerUserStreaming() {
        CFLogs.SERVER_LOG.info("Creating streaming AI service with per-user memory");

        CFStreamingResponseHandler streamingHandler = new CFStreamingResponseHandler(aiServiceModelConfig.getStreamingHandlerCfc());
        StreamingChatModel streamingChatModel = aiServiceModelConfig.getStreamingChatModel();

        // Same guard as the shared streaming builder, with the message taken from the resource
        // bundle.
        if (streamingChatModel == null) {
            throw new AIExceptions.AIServiceConfigException(
                    RB.getString(LLMServiceHelper.class, "streamingNotSupported")
            );
        }

        var aiServices = AiServices.builder(ChatAssistantPerUser.class);
        aiServices.chatModel(aiServiceModelConfig.getChatModel());
        aiServices.streamingChatModel(streamingChatModel);

        setContentRetriever(aiServices);
        setFunctionTools(aiServices);
        setInputGuardrails(aiServices);
        setOutputGuardrails(aiServices);
        ChatMemoryProvider chatMemoryProvider = setChatMemoryProvider(aiServices);
        registerMonitoringListeners(aiServices);

        ChatAssistantPerUser chatAssistantPerUser = aiServices.build();
        // Combines per-user memory with the streaming handler in one wrapper.
        return new CFAiServicePerUser(chatAssistantPerUser, chatMemoryProvider, aiServiceModelConfig, streamingHandler);
    }

    /**
     * The AI Service interface is selected at runtime:
     * - ChatAssistant if user does not want per user chat memory
     * - ChatAssistantPerUser if user wants per user chat memory.
     * <p>
     * So setFunctionTools/setContentRetriever may receive either AiServices<ChatAssistant> or AiServices<ChatAssistantPerUser>;
     * the methods are generic over AiServices<T> to accept both.
     */
    private <T> void setContentRetriever(AiServices<T> aiServices) {


        // check if  advanced ContentRetriever configuration is provided
        if (aiServiceModelConfig.getRetrievalAugmentor() != null) {
            // An explicit retrieval augmentor struct takes precedence, so a vector store client
            // configured at the same time is ignored on this path.
            buildAndAttachRetrievalAugmentor(aiServices);
        } else if (aiServiceModelConfig.getVectorStoreClient() != null) {
            // Errors in this simple path are logged and swallowed, so the service still builds,
            // just without retrieval; the advanced path instead rethrows.
            try {
                // business defaults
                int maxResults = aiServiceModelConfig.getMaxResults() != null
                        ? aiServiceModelConfig.getMaxResults()
                        : AIConstants.EMBEDDING_STORE_MAX_RESULTS;
                // Unset limits fall back to constants, e.g. a null maxResults becomes
                // AIConstants.EMBEDDING_STORE_MAX_RESULTS while a configured minScore is kept as
                // is.
                double minScore = aiServiceModelConfig.getMinScore() != null
                        ? aiServiceModelConfig.getMinScore()
                        : AIConstants.EMBEDDING_STORE_MIN_SCORE;

                // Build simple RAG config for RAGPipelineBuilder
                Struct retrievalConfig = new Struct();
                // These keys form the minimal struct RAGPipelineBuilder reads; optional entries
                // are added only when set, leaving their defaults to the builder.
                retrievalConfig.put("vectorStore", aiServiceModelConfig.getVectorStoreClient());
                retrievalConfig.put("maxResults", maxResults);
                retrievalConfig.put("minScore", minScore);
                if (aiServiceModelConfig.getMetadataFilter() != null) {
                    retrievalConfig.put("metadataFilter", aiServiceModelConfig.getMetadataFilter());
                }
                // Pass chatModel if available
                if (aiServiceModelConfig.getChatModel() != null) {
                    retrievalConfig.put("CHATMODEL", aiServiceModelConfig.getChatModel());
                }
                // Pass queryCompression if specified
                if (aiServiceModelConfig.getQueryCompression() != null) {
                    retrievalConfig.put("queryCompression", aiServiceModelConfig.getQueryCompression());
                }

                // A null result attaches nothing and is not treated as an error.
                RetrievalAugmentor retrievalAugmentor = RAGPipelineBuilder.buildRetrievalAugmentor(retrievalConfig);

                if (retrievalAugmentor != null) {
                    aiServices.retrievalAugmentor(retrievalAugmentor);
                    RAGLogger.logInfo("AiServiceProvider", "SET_RETRIEVAL_AUGMENTOR", "AUGMENTOR_ATTACHED");
                }
            } catch (Exception e) {
                // The log message joins the resource bundle text with the exception message;
                // nothing is rethrown.
                CFLogs.SERVER_LOG.error(RB.getString(LLMServiceHelper.class, "aiServiceRetrievalAugmentorFailed") + " " + e.getMessage(), e);
            }
        }
    }

    /**
     * Builds one memory of the requested type, in memory or backed by a named cache store under
     * memoryId; returns null for an unrecognised type.
     */
    private ChatMemory getChatMemory(String chatMemoryType, Integer maxMessages, Integer maxTokens,
                                     String persistentStore, Object memoryId) {
        ChatMemory chatMemory = null;
        // A null or blank type defaults to a message window, e.g. "" becomes
        // messageWindowChatMemory; type matching ignores case.
        String effectiveType = (chatMemoryType == null || chatMemoryType.isBlank())
                ? "messageWindowChatMemory"
                : chatMemoryType;

        if (effectiveType.equalsIgnoreCase("messageWindowChatMemory")) {
            if (persistentStore == null || persistentStore.trim().isEmpty()) {
                CFLogs.SERVER_LOG.debug("Creating in-memory chat memory (no persistence) for memoryId: " + memoryId);
                // maxMessages is unboxed here, so a null value throws NullPointerException.
                chatMemory = MessageWindowChatMemory.withMaxMessages(maxMessages);
            } else {
                CFLogs.SERVER_LOG.debug("Creating persistent chat memory with " + persistentStore + " cache store for memoryId: " + memoryId);
                // With a store, memoryId is passed as the memory's id, so the store sees a
                // separate history for each id.
                ChatMemoryStore chatMemoryStore = new CacheChatMemoryStore(persistentStore);
                chatMemory = MessageWindowChatMemory.builder()
                        .maxMessages(maxMessages)
                        .id(memoryId)
                        .chatMemoryStore(chatMemoryStore)
                        .build();
            }
        } else if (effectiveType.equalsIgnoreCase("tokenWindowChatMemory")) {
            // Token windows need a positive MAXTOKENS, e.g. 0 or null fails here, before any
            // estimator check.
            if (maxTokens == null || maxTokens <= 0) {
                throw new AIExceptions.AIServiceConfigException(
                        "tokenWindowChatMemory requires MAXTOKENS with a positive integer value.");
            }
            // The estimator comes from the chat model configuration; without it token counting is
            // impossible, so creation fails rather than falling back.
            if (aiServiceModelConfig.getTokenCountEstimator() == null) {
                throw new AIExceptions.AIServiceConfigException(
                        "tokenWindowChatMemory requires a ChatModel that provides a TokenCountEstimator.");
            }
            TokenCountEstimator estimator = aiServiceModelConfig.getTokenCountEstimator();
            if (persistentStore == null || persistentStore.trim().isEmpty()) {
                CFLogs.SERVER_LOG.debug("Creating in-memory token-window chat memory for memoryId: " + memoryId);
                chatMemory = TokenWindowChatMemory.withMaxTokens(maxTokens, estimator);
            } else {
                CFLogs.SERVER_LOG.debug("Creating persistent token-window chat memory with " + persistentStore + " cache store for memoryId: " + memoryId);
                ChatMemoryStore chatMemoryStore = new CacheChatMemoryStore(persistentStore);
                chatMemory = TokenWindowChatMemory.builder()
                        .maxTokens(maxTokens, estimator)
                        .id(memoryId)
                        .chatMemoryStore(chatMemoryStore)
                        .build();
            }
        } else {
            // An unknown type only logs a warning and leaves chatMemory null, which is what the
            // method returns.
            CFLogs.SERVER_LOG.warn("Unknown chatMemoryType: '" + effectiveType + "'; expected messageWindowChatMemory or tokenWindowChatMemory. No chat memory configured.");
        }
        return chatMemory;
    }

    private <T> ChatMemory setChatMemory(AiServices<T> aiServices) {
        ChatMemory chatMemory = null;
        if (aiServiceModelConfig.getChatMemory() != null) {
            ChatMemoryConfig chatMemoryConfig = aiServiceModelConfig.getChatMemory();
            // Each service build gets a fresh random id, so two services built from the same
            // config keep separate persisted histories.
            Object memoryId = UUID.randomUUID().toString();
            chatMemory = getChatMemory(
                    chatMemoryConfig.getType(),
                    chatMemoryConfig.getMaxMessages(),
                    chatMemoryConfig.getMaxTokens(),
                    chatMemoryConfig.getPersistentStore(),
                    memoryId);
            // Runs only when a memory config exists; otherwise nothing is attached and null is
            // returned.
            aiServices.chatMemory(chatMemory);
        }
        return chatMemory;
    }

    private <T> ChatMemoryProvider setChatMemoryProvider(AiServices<T> aiServices) {
        // The map belongs to this one provider, so each per-user service built has its own cache
        // of user memories.
        Map<Object, ChatMemory> chatMemoryMap = new ConcurrentHashMap<>();

        ChatMemoryConfig chatMemoryConfig = aiServiceModelConfig.getChatMemory();
        // Memories are made lazily on the first request for a user id and reused afterwards, so a
        // user keeps one memory for the provider's lifetime; the user id also becomes the memory
        // id for persistent stores.
        ChatMemoryProvider chatMemoryProvider = userId -> {
            CFLogs.SERVER_LOG.debug("userId " + userId + " is present? " + chatMemoryMap.containsKey(userId) + "");
            if (!chatMemoryMap.containsKey(userId)) {
                ChatMemory userMemory = getChatMemory(
                        chatMemoryConfig.getType(),
                        chatMemoryConfig.getMaxMessages(),
                        chatMemoryConfig.getMaxTokens(),
                        chatMemoryConfig.getPersistentStore(),
                        userId
                );
                chatMemoryMap.put(userId, userMemory);
            }
            return chatMemoryMap.get(userId);
        };
        // langchain4j calls the provider with each request's memory id, which is how user
        // separation happens.
        aiServices.chatMemoryProvider(chatMemoryProvider);

        return chatMemoryProvider;
    }


    /**
     * Each configured CFC path is loaded into a guardrail in order; any load failure aborts
     * service creation.
     */
    private <T> void setInputGuardrails(AiServices<T> aiServices) {
        if (aiServiceModelConfig.getInputGuardrails() != null && !aiServiceModelConfig.getInputGuardrails().isEmpty()) {
            List<InputGuardrailConfig> configs = aiServiceModelConfig.getInputGuardrails();
            List<InputGuardrail> guardrails = new ArrayList<>();
            for (InputGuardrailConfig config : configs) {
                try {
                    CfcInputGuardrail guardrail = new CfcInputGuardrail(config.getCfcPath());
                    guardrails.add(guardrail);
                    CFLogs.SERVER_LOG.debug("AiServiceProvider: Registered input guardrail from " + config.getCfcPath());
                } catch (Exception e) {
                    CFLogs.SERVER_LOG.error(RB.getString(LLMServiceHelper.class, "logGuardrailLoadError", config.getCfcPath(), e.getMessage()), e);
                    // The cause is only logged; the thrown configuration error carries a generic
                    // bundle message, and guardrails loaded before the failure are discarded.
                    throw new AIExceptions.AIServiceConfigException(
                        RB.getString(LLMServiceHelper.class, "guardrailLoadInputFailed")
                    );
                }
            }
            // The list can be empty only when the configs were, which the outer check already
            // rules out.
            if (!guardrails.isEmpty()) {
                aiServices.inputGuardrails(guardrails);
                CFLogs.SERVER_LOG.info(RB.getString(LLMServiceHelper.class, "aiServiceInputGuardrailsConfigured", guardrails.size()));
            }
        }
    }

    /**
     * Mirrors setInputGuardrails for responses: load in order, fail fast, register the whole list
     * at once.
     */
    private <T> void setOutputGuardrails(AiServices<T> aiServices) {
        if (aiServiceModelConfig.getOutputGuardrails() != null && !aiServiceModelConfig.getOutputGuardrails().isEmpty()) {
            List<OutputGuardrailConfig> configs = aiServiceModelConfig.getOutputGuardrails();
            List<OutputGuardrail> guardrails = new ArrayList<>();
            for (OutputGuardrailConfig config : configs) {
                try {
                    CfcOutputGuardrail guardrail = new CfcOutputGuardrail(config.getCfcPath());
                    guardrails.add(guardrail);
                    CFLogs.SERVER_LOG.debug("AiServiceProvider: Registered output guardrail from " + config.getCfcPath());
                } catch (Exception e) {
                    CFLogs.SERVER_LOG.error(RB.getString(LLMServiceHelper.class, "logGuardrailLoadError", config.getCfcPath(), e.getMessage()), e);
                    throw new AIExceptions.AIServiceConfigException(
                        RB.getString(LLMServiceHelper.class, "guardrailLoadOutputFailed")
                    );
                }
            }
            if (!guardrails.isEmpty()) {
                aiServices.outputGuardrails(guardrails);
                CFLogs.SERVER_LOG.info(RB.getString(LLMServiceHelper.class, "aiServiceOutputGuardrailsConfigured", guardrails.size()));
            }
        }
    }

    /**
     * Collects MCP client tools and CFC tools into one specification-to-executor map and registers
     * it on the builder; runs only when TOOLS was given.
     */
    private <T> void setFunctionTools(AiServices<T> aiServices) {
        if (aiServiceModelConfig.getTools() != null) {
            List<FunctionToolConfig> functionToolConfigs = aiServiceModelConfig.getTools();

            // Single map for all tools
            Map<ToolSpecification, ToolExecutor> allToolsMap = new HashMap<>();

            // CFC definitions array for direct routing
            Array functionToolArray = new Array();

            // Each entry contributes either MCP tools or CFC tools, never both.
            for (FunctionToolConfig functionToolConfig : functionToolConfigs) {
                // Process MCP Clients
                if (functionToolConfig.getMcpClientWrapperList() != null) {
                    // Because the CFC branch is an else-if, an entry with MCP clients has its CFC
                    // path ignored.
                    for (McpClientWrapper mcpClientWrapper : functionToolConfig.getMcpClientWrapperList()) {
                        try {
                            Map<ToolSpecification, ToolExecutor> clientToolsMap = McpToolsConverter.convertMcpToolsAndResourcesToLangChain(mcpClientWrapper);
                            // A specification equal to an earlier key replaces that earlier
                            // executor in the HashMap.
                            allToolsMap.putAll(clientToolsMap);
                        } catch (Exception e) {
                            // A failing MCP client is logged and skipped, so the remaining clients
                            // and CFC tools still load.
                            CFLogs.SERVER_LOG.error(RB.getString(LLMServiceHelper.class, "logMcpClientToolsConversionError", e.getMessage()), e);
                        }
                    }
                }
                // Process CFC Path
                else if (functionToolConfig.getCfcPath() != null) {
                    // The struct carries the cfc path and optional METHODS list in the shape
                    // McpToolRegistry.registerTools reads.
                    Struct toolConfig = new Struct();
                    toolConfig.put("cfc", functionToolConfig.getCfcPath());

                    // Handle method info if present
                    if (functionToolConfig.getMethodInfoList() != null && !functionToolConfig.getMethodInfoList().isEmpty()) {
                        Array methodsArray = new Array();
                        for (MethodInfoConfig methodInfo : functionToolConfig.getMethodInfoList()) {
                            Struct methodStruct = new Struct();
                            methodStruct.put("METHOD", methodInfo.getMethod());
                            methodStruct.put("DESCRIPTION", methodInfo.getDescription());
                            methodsArray.add(methodStruct);
                        }
                        toolConfig.put("METHODS", methodsArray);
                    }
                    functionToolArray.add(toolConfig);
                }
            }

            // Register all CFC tool configs into McpToolRegistry
            if (!functionToolArray.isEmpty()) {
                // A new registry is made per build, so CFC tool definitions are not shared between
                // services.
                McpToolRegistry mcpToolRegistry = new McpToolRegistry(true);
                mcpToolRegistry.registerTools(functionToolArray);
                List<McpToolDefinition> myTools = mcpToolRegistry.getAllTools();


                Map<ToolSpecification, ToolExecutor> directCfcTools = McpToolsConverter.convertCfcToolsToLangChain(myTools);
                // CFC tools are merged after all MCP tools, so on an equal specification the CFC
                // executor wins.
                allToolsMap.putAll(directCfcTools);
            }

            // Called even when the map is empty, e.g. when every MCP client failed and no CFC path
            // was given.
            aiServices.tools(allToolsMap);
        }
    }

    /**
     * Performs data ingestion into a vector store by delegating to RAGPipelineBuilder.
     *
     * @param ingestionConfig Configuration struct containing ingestion parameters
     * @return Struct with the ingestion result
     */
    public static Struct performIngestion(Struct ingestionConfig) {
        // Static and independent of the instance config, so it can be called without validating or
        // building a service.
        if (ingestionConfig == null) {
            throw new IllegalArgumentException(RAGException.getMessage("NO_INGESTION_CONFIG"));
        }
        RAGLogger.logInfo("AiServiceProvider", "PERFORM_INGESTION", "DELEGATING_TO_PIPELINE_BUILDER");
        return RAGPipelineBuilder.performIngestion(ingestionConfig);
    }

    /**
     * Builds the advanced retrieval augmentor from the configured struct, injecting the
     * chat model and query compression settings, and attaches it to the AI service.
     */
    private <T> void buildAndAttachRetrievalAugmentor(AiServices<T> aiServices) {
        // Returns early or throws only after logging the start of the operation below.
        Struct augmentorConfig = aiServiceModelConfig.getRetrievalAugmentor();
        final String OPERATION = "BUILD_RETRIEVAL_AUGMENTOR";

        try {
            RAGLogger.logOperationStart("AiServiceProvider", OPERATION, "ADVANCED_RAG_AUGMENTOR_BUILD_START");

            // Validation runs on the caller's struct before anything is copied or built; its
            // failure is caught below and rethrown.
            RetrievalAugmentorConfigConsumer.INSTANCE.validateAndExtract(augmentorConfig);

            // Copy augmentorConfig and inject built-in components
            Struct builderConfig = new Struct();
            // Working on a copy keeps the injected chat model and compression settings out of the
            // stored configuration struct.
            builderConfig.putAll(augmentorConfig);

            // Inject chatModel for query compression
            if (aiServiceModelConfig.getChatModel() != null) {
                builderConfig.put("CHATMODEL", aiServiceModelConfig.getChatModel());
            }

            // Inject queryCompression config if specified
            if (aiServiceModelConfig.getQueryCompression() != null) {
                builderConfig.put("queryCompression", aiServiceModelConfig.getQueryCompression());
            }

            // Both checks read the original config, so injected keys cannot satisfy them.
            boolean hasQueryRouter = augmentorConfig.containsKey("queryRouter");
            boolean hasContentRetriever = augmentorConfig.containsKey("contentRetriever");

            if (!hasQueryRouter && !hasContentRetriever) {
                RAGLogger.logInfo("AiServiceProvider", OPERATION, "ADVANCED_RAG_NO_RETRIEVAL_PATTERN");
                // With neither a query router nor a content retriever, nothing is attached and no
                // error is raised, so the service builds without retrieval.
                return;
            }

            if (hasQueryRouter) {
                RAGLogger.logInfo("AiServiceProvider", OPERATION, "ADVANCED_RAG_QUERY_ROUTER_DETECTED");
            } else {
                RAGLogger.logInfo("AiServiceProvider", OPERATION, "ADVANCED_RAG_SINGLE_RETRIEVER_DETECTED");
            }

            // The copy, not the original, is handed to the builder so it sees the injected
            // entries.
            RetrievalAugmentor augmentor = RAGPipelineBuilder.buildRetrievalAugmentor(builderConfig);

            if (augmentor != null) {
                aiServices.retrievalAugmentor(augmentor);
                RAGLogger.logInfo("AiServiceProvider", OPERATION, "AUGMENTOR_ATTACHED");
            } else {
                RAGLogger.logDebug("AiServiceProvider", OPERATION, "ADVANCED_RAG_AUGMENTOR_BUILD_RETURNED_NULL");
            }

        } catch (Exception e) {
            RAGLogger.logError("AiServiceProvider", OPERATION, "AI_SERVICE_RETRIEVAL_AUGMENTOR_FAILED", e, e.getMessage());
            // Unlike the simple vector store path, failures here stop service creation, with the
            // original exception kept as the cause.
            throw new RuntimeException(
                    RAGException.getMessage("AI_SERVICE_RETRIEVAL_AUGMENTOR_FAILED", RB.getString(LLMServiceHelper.class, "aiServiceRetrievalAugmentorFailed")),
                    e);
        }

    }

    /**
     * Registers monitoring listeners for CFML AI Services when AI metrics monitoring is enabled.
     * 
     * Listeners registered:
     * - CFAiServiceStartedListener
     * - CFAiServiceResponseReceivedListener
     * - CFAiServiceCompletedListener
     * - CFAiServiceErrorListener
     * - CFInputGuardrailListener
     * - CFOutputGuardrailListener
     * 
     * @param aiServices The AiServices builder to register listeners with
     */
    private <T> void registerMonitoringListeners(AiServices<T> aiServices) {
        // Only register listeners if AI metrics monitoring is enabled
        if (!Configuration.INSTANCE.getMonitorSettings().getAdvancedMonitoring().isAiMetrics()) {
            // The setting is read once at build time, so a service built while AI metrics are off
            // never gets listeners, even if monitoring is switched on later.
            return;
        }
        
        // Six fresh listener instances are registered for each service built.
        aiServices.registerListeners(
            new CFAiServiceStartedListener(),
            new CFAiServiceResponseReceivedListener(),
            new CFAiServiceCompletedListener(),
            new CFAiServiceErrorListener(),
            new CFInputGuardrailListener(),
            new CFOutputGuardrailListener()
        );
        
        CFLogs.SERVER_LOG.debug("AI Services Monitoring listeners registered successfully");
    }

}
