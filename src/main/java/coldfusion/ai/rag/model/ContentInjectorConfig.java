package coldfusion.ai.rag.model;

/**
 * Content injector settings of a retrieval augmentor; the default injector takes no options.
 */
public class ContentInjectorConfig {
}
