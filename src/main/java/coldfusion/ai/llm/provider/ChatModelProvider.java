/*
 * Each provider receives its config, then builds a blocking chat model. Streaming is optional and
 * returns null unless overridden.
 */
package coldfusion.ai.llm.provider;

import coldfusion.ai.llm.config.ChatModelConfig;
import coldfusion.ai.llm.memory.HeuristicTokenCountEstimator;

import dev.langchain4j.model.TokenCountEstimator;
import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.chat.StreamingChatModel;

public interface ChatModelProvider {

    void setChatModelConfig(ChatModelConfig chatModelConfig);

    ChatModel createChatModel();

	default StreamingChatModel createStreamingChatModel() {
		return null;
	}

	/**
	 * Falls back to a shared heuristic estimator.
	 */
	default TokenCountEstimator getTokenCountEstimator() {
		return HeuristicTokenCountEstimator.getInstance();  // providers can override with real impl
	}
}
