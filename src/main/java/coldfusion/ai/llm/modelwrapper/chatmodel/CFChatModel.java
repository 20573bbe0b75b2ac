/*
 * Wraps a blocking chat model and an optional streaming one, and turns each blocking reply into a
 * Struct holding the reply text, its metadata and any tool execution requests. The string overload
 * builds a one-message request and hands it to the request overload, so both overloads share the
 * same error handling. Guardrail failure context is cleared before and after every call, so a
 * failure reports only what that call recorded.
 */
package coldfusion.ai.llm.modelwrapper.chatmodel;

import coldfusion.ai.AiUtils;
import coldfusion.ai.llm.LLMServiceHelper;
import coldfusion.ai.llm.guardrail.GuardrailFailureContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.Struct;
import coldfusion.util.RB;

import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.model.TokenCountEstimator;
import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.model.chat.request.ChatRequest;
import dev.langchain4j.model.chat.response.ChatResponse;

public class CFChatModel {
    // TODO: log based on LOG_LLM
    private final ChatModel chatModel;					// for chat
	/**
	 * Null when the one-argument constructor is used; supportsStreaming reports this.
	 */
	private final StreamingChatModel streamingChatModel;// for streaming chat
    /**
     * Neither constructor sets this field or the estimator; both stay null until their setters are
     * called.
     */
    private String modelName;
	private TokenCountEstimator tokenCountEstimator;

	public CFChatModel(ChatModel chatModel) {
		this(chatModel, null);
	}

	public CFChatModel(ChatModel chatModel, StreamingChatModel streamingChatModel) {
		this.chatModel = chatModel;
		this.streamingChatModel = streamingChatModel;
	}

	// ---------- getters and setters ----------

	public TokenCountEstimator getTokenCountEstimator() {
		return tokenCountEstimator;
	}

	public void setTokenCountEstimator(TokenCountEstimator tokenCountEstimator) {
		this.tokenCountEstimator = tokenCountEstimator;
	}

	// ---------- public -------------

	public ChatModel getChatModel() {
		return this.chatModel;
	}

	public StreamingChatModel getStreamingChatModel() {
		return this.streamingChatModel;
	}

	public boolean supportsStreaming() {
		return (this.streamingChatModel != null);
	}

	public String getModelName() {
		return this.modelName;
	}
	
	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public Struct chat(ChatRequest chatRequest) {
		// Clearing first keeps guardrail state left by an earlier call out of this call's failure
		// report.
		GuardrailFailureContext.clear();
		try {
			ChatResponse chatResponse = this.chatModel.chat(chatRequest);
			Struct response = AiUtils.getStruct(chatResponse.aiMessage().text());
			response.put("metadata", AiUtils.getMetadataInStruct(chatResponse.metadata()));
			response.put("toolExecutionRequests", AiUtils.getToolExecutionsInStruct(chatResponse.aiMessage().toolExecutionRequests()));
			return response;
		} catch (Exception e) {
			String genericMsg = RB.getString(LLMServiceHelper.class, "chatRequestFailed");
			// Takes the guardrail direction and CFC path recorded during the failed call, then
			// clears them; the log line and the thrown exception both use this one snapshot.
			GuardrailFailureContext.Snapshot gr = GuardrailFailureContext.takeSnapshotAndClear();
			CFLogs.SERVER_LOG.error(AiUtils.buildAiChatServerLogMessage(e, genericMsg, gr.logSuffix), e);
			throw AiUtils.newAiChatFailureException(e, genericMsg, gr.direction, gr.cfcPathWebRelative);
		} finally {
			// Also runs on success and after the rethrow, so no guardrail state outlives the call.
			GuardrailFailureContext.clear();
		}
	}

	public Struct chat(String message) {
		// The request carries only the user message, with no system message or extra options.
		ChatRequest chatRequest = ChatRequest.builder()
				.messages(UserMessage.from(message))
				.build();
		return chat(chatRequest);
	}
}
