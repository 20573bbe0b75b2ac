package coldfusion.ai.simplerag;

import coldfusion.ai.llm.LLMServiceHelper;
import coldfusion.ai.llm.modelwrapper.chatmodel.CFChatModel;
import coldfusion.ai.rag.exception.SimpleRAGBuildException;
import coldfusion.osgi.services.SimpleRAGService;
import coldfusion.runtime.Struct;

/**
 * Builder for Simple RAG with fluent API.
 * Delegates service creation to SimpleRAGServiceImpl.
 */
public class SimpleRAGBuilder {

    private Object source;
    private Object model;
    private Struct options;

    private SimpleRAGBuilder() {
    }

    /**
     * Create a new SimpleRAGBuilder instance.
     *
     * @return new SimpleRAGBuilder
     */
    public static SimpleRAGBuilder create() {
        return new SimpleRAGBuilder();
    }

    /**
     * Set the source for Simple RAG.
     *
     * @param source File path, directory path, URL, or array of sources
     * @return this builder for chaining
     */
    public SimpleRAGBuilder source(Object source) {
        this.source = source;
        return this;
    }

    /**
     * Set the chat model for Simple RAG.
     *
     * @param model CFChatModel instance (from getChatModel()) or Struct config
     * @return this builder for chaining
     */
    public SimpleRAGBuilder model(Object model) {
        this.model = model;
        return this;
    }

    /**
     * Set optional Simple RAG options.
     *
     * @param options Configuration struct
     * @return this builder for chaining
     */
    public SimpleRAGBuilder options(Struct options) {
        this.options = options;
        return this;
    }

    /**
     * Build the SimpleRAGService instance.
     * This will validate parameters, resolve the CFChatModel,
     * and delegate to SimpleRAGServiceImpl for service creation.
     *
     * @return SimpleRAGService instance
     * @throws SimpleRAGBuildException if parameters are invalid
     */
    public SimpleRAGService build() {
        validateParameters();

        // Resolve the model argument to a CFChatModel
        CFChatModel cfChatModel = extractCFChatModel(model);


        // Create service implementation and delegate to it
        SimpleRAGServiceImpl service = new SimpleRAGServiceImpl(source, cfChatModel, options);

        return service.build();
    }

    /**
    * Extract CFChatModel from object (CFChatModel instance or Struct config)
    */
    private CFChatModel extractCFChatModel(Object model) {
        if (model instanceof CFChatModel) {
            return (CFChatModel) model;
        } else if (model instanceof Struct) {
            Object createdModel = LLMServiceHelper.createChatModel((Struct) model);
            if (createdModel instanceof CFChatModel) {
                return (CFChatModel) createdModel;
            } else {
                throw new IllegalArgumentException("Failed to create CFChatModel from Struct config. Ensure provider and model are specified.");
            }
        } else {
            throw new IllegalArgumentException("Invalid chat model type: " + model.getClass().getName() +
                ". Expected CFChatModel (from getChatModel()) or Struct config.");
        }
    }

    /**
     * Validate that a SimpleRAGService can be built with current parameters.
     * This is useful for parameter validation without actually creating the service.
     *
     * @return true if parameters are valid and service can be built
     * @throws SimpleRAGBuildException if parameters are invalid
     */
    public boolean validate() {
        validateParameters();
        return true;
    }

    /**
     * Validate that required parameters are present.
     * Source and model are both required for simpleRAG(); blank strings count as missing.
     */
    private void validateParameters() {
        if (source == null || (source instanceof String && ((String) source).trim().isEmpty())) {
            throw new SimpleRAGBuildException(
                "Missing required parameter 'source' for simpleRAG(). " +
                "Provide a file path, directory path, URL, or array of sources."
            );
        }

        if (model == null || (model instanceof String && ((String) model).trim().isEmpty())) {
            throw new SimpleRAGBuildException(
                "Missing required parameter 'model' for simpleRAG(). " +
                "Use ChatModel() to create one."
            );
        }
    }
}
