/* Stand-in for the ColdFusion server: OSGi service interface of the AI plug-in (implemented by AIServiceImpl). */
package coldfusion.osgi.services;

import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;

import java.util.List;
import java.util.Map;

public interface AIService {

    Object getMCPClientTransportBuilder(String type);

    Object getMCPClientBuilder(Object transportWrapper);

    Object getMCPClientCapabilitiesBuilder();

    Object getMCPServerBuilder();

    Object getMCPServerCapabilitiesBuilder();

    Object createMCPServer(Map configDataMap);

    Object createMCPServer(String name, String version, Struct configData);

    List<Struct> listMcpServers();

    Object getMCPServer(String name, String version);

    boolean removeMcpServer(String name, String version);

    boolean mcpServerExists(String name, String version);

    Object createMCPClient(Map configDataMap);

    Object createChatModel(Struct configData);

    Object createAiService(Struct configData);

    Object createEmbeddingModel(Struct configData);

    DocumentProcessingService createDocumentProcessingService();

    SimpleRAGService createSimpleRagService(Object source, Object model, Struct options);

    Struct saveMCPServers(String mcpServer);

    String loadMCPServers();

    void saveLLMModels(Struct llmModelsStruct);

    Struct loadLLMModels();

    String encryptSecret(String plainText);

    String decryptSecret(String encryptedText);

    Object createChatModelFromConfig(String configName);

    Object createChatModelFromConfig(String configName, Struct overrides);

    Object getMCPClientWrapper(String serverName);

    Struct getMCPServersWithTools();

    Struct getMCPServersWithTools(boolean throwOnErrorOrDisabled);

    void clearMCPToolsCache();

    Struct getMCPServerWithTools(String serverName);

    Struct getMCPServersWithToolsFromCacheOnly();

    Struct getEmbeddingModelConfig(String alias);

    List<Struct> getAllEmbeddingModelConfigs();

    String[] getAllEmbeddingModelAliases();

    void addEmbeddingModelConfig(String alias, Struct configData);

    void modifyEmbeddingModelConfig(String alias, Struct configData);

    void deleteEmbeddingModelConfig(String alias);

    Array validateLLMConfig(Struct config);

    Object createWorkflowGraph(Map<String, Object> definition);

    Object createWorkflowGraph(Map<String, Object> definition, Map<String, Object> options);

    Map<String, Object> executeWorkflow(Object workflow, Map<String, Object> initialState);

    Map<String, Object> executeWorkflow(Object workflow, Map<String, Object> initialState, int maxIterations, boolean debug);
}
