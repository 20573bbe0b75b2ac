package coldfusion.ai.rag.model;

/**
 * Query compression settings (enabled flag and custom prompt).
 */
public class QueryCompressionOptions extends BaseQueryTransformationConfig {
}
