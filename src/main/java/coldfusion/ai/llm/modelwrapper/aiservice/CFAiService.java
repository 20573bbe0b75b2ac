/*
 * Wraps a chat assistant, optional streaming handler, chat memory and model config behind chat,
 * persona-setup and RAG ingestion entry points. Struct requests that carry a schema key are built
 * into a JSON-format ChatRequest and sent to the config's chat model. Other requests go through
 * the assistant, or through the streaming path whenever a streaming handler is set. Every
 * non-blank system message a call supplies is kept in lastSystemMessage and reused by later calls
 * that give none. The chat paths clear GuardrailFailureContext before and after each call and use
 * its snapshot on failure, while ingestion builds a pipeline summary and trackers and then
 * restores the request's active AI service stat.
 */
package coldfusion.ai.llm.modelwrapper.aiservice;

import coldfusion.ai.AIExceptions;
import coldfusion.ai.AiUtils;
import coldfusion.ai.llm.LLMServiceHelper;
import coldfusion.ai.llm.config.AiServiceModelConfig;
import coldfusion.ai.llm.config.consumervalidator.ChatRequestConsumerValidator;
import coldfusion.ai.llm.guardrail.GuardrailFailureContext;
import coldfusion.ai.llm.jsonschema.CFJsonSchemaMapper;
import coldfusion.ai.llm.provider.impl.AiServiceProvider;
import coldfusion.ai.llm.streaming.CFStreamingResponseHandler;
import coldfusion.ai.monitor.StreamingMonitoringHelper;
import coldfusion.ai.rag.audit.CFRAGAuditTrail;
import coldfusion.ai.rag.content.SourceCapturingContentAggregator;
import coldfusion.ai.rag.exception.RAGException;
import coldfusion.ai.rag.logging.RAGLogger;
import coldfusion.ai.rag.monitor.DocumentJourneyTracker;
import coldfusion.ai.rag.monitor.PhaseTracker;
import coldfusion.ai.rag.monitor.RAGMonitoringContext;
import coldfusion.ai.rag.monitor.RAGMonitoringHelper;
import coldfusion.ai.simplerag.impl.IngestionCallable;
import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.monitor.ai.AIServiceStat;
import coldfusion.monitor.ai.RagPipelineSummary;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.runtime.Struct;
import coldfusion.runtime.async.Executor;
import coldfusion.runtime.async.Future;
import coldfusion.util.RB;

import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.SystemMessage;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.memory.ChatMemory;
import dev.langchain4j.model.chat.request.ChatRequest;
import dev.langchain4j.model.chat.request.ResponseFormat;
import dev.langchain4j.model.chat.request.ResponseFormatType;
import dev.langchain4j.model.chat.request.json.JsonSchema;
import dev.langchain4j.model.chat.response.ChatResponse;
import dev.langchain4j.model.output.Response;
import dev.langchain4j.service.TokenStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance keeps the remembered system message across calls, so calls on the same instance
 * share the persona fallback.
 */
public class CFAiService {
    private ChatAssistant aiService;
    /**
     * When non-null, every chat(UserMessage, String) call goes to chatStreaming and returns a
     * status struct instead of the model's answer.
     */
    private CFStreamingResponseHandler streamingHandler;
    /**
     * Only printChatMemory reads this; the chat paths in this class never touch it directly.
     */
    private ChatMemory chatMemory; 
    /**
     * Supplies the chat model for the ChatRequest path and the ingestion settings; the
     * two-argument constructor leaves it null, and ingest and ingestAsync then throw
     * IllegalStateException.
     */
    private AiServiceModelConfig config;
    /**
     * Last non-empty system message; used as a fallback when a call supplies none.
     * Volatile for visibility across threads.
     */
    private volatile String lastSystemMessage = "";

    /**
     * Returns the given message when it has non-whitespace text, else the remembered one; for
     * example "  " or null yields lastSystemMessage. lastSystemMessage starts as "" and only ever
     * receives non-blank values, so callers can call isEmpty on the result without a null check.
     */
    private String getEffectiveSystemMessage(String systemMessage) {
        return (systemMessage != null && !systemMessage.trim().isEmpty()) ? systemMessage : lastSystemMessage;
    }

    /**
     * Delegates with a null config and handler, so calls are non-streaming and ingestion is
     * unavailable.
     */
    public CFAiService(ChatAssistant chatAssistant, ChatMemory chatMemory) {
        this(chatAssistant, chatMemory, null, null);
    }

    public CFAiService(ChatAssistant chatAssistant, ChatMemory chatMemory, AiServiceModelConfig config) {
        this(chatAssistant, chatMemory, config, null);
    }

    public CFAiService(ChatAssistant chatAssistant, ChatMemory chatMemory, AiServiceModelConfig config, CFStreamingResponseHandler streamingHandler) {
        this.aiService = chatAssistant;
        this.chatMemory=chatMemory;
        this.config=config;
        this.streamingHandler = streamingHandler;
    }

    public Struct systemMessage(String systemMessage){
        if (!systemMessage.trim().isEmpty()) {
            this.lastSystemMessage = systemMessage;
        }
        return this.chat(
            UserMessage.from("Acknowledge."), 
            systemMessage + ". I'm just setting up your persona, please acknowledge that you understand and give a short confirmation."
        );
    }

    /**
     * Validation runs before either branch, so a malformed struct is rejected before any system
     * message is remembered.
     */
    public Struct chat(Struct chatRequest){
    	ChatRequestConsumerValidator.INSTANCE.validate(chatRequest);
        // Check if chatRequest contains json schema
        if (chatRequest.containsKey("schemaDefinition") || chatRequest.containsKey("SCHEMA")) {
            CFLogs.SERVER_LOG.debug("ChatRequest contains SCHEMA field - processing with JSON schema");

            // Extract message and system message
            String userMessage = AiUtils.getChatMessage(chatRequest);
            String systemMessage = AiUtils.getSystemMessage(chatRequest);

            // The system message is stored before the fallback is applied, so a schema request
            // with no system message reuses the last persona set on this instance.
            if (systemMessage != null && !systemMessage.trim().isEmpty()) {
                this.lastSystemMessage = systemMessage;
            }
            systemMessage = getEffectiveSystemMessage(systemMessage);

            boolean hasUserMessage = userMessage != null && !userMessage.trim().isEmpty();
            boolean hasSystemMessage = systemMessage != null && !systemMessage.trim().isEmpty();

            // The request needs a user or system message after the fallback; only when both are
            // blank is it refused with a JsonSchemaException.
            if (!hasSystemMessage && !hasUserMessage) {
                String errorMsg = RB.getString(LLMServiceHelper.class, "jsonSchemaAtLeastOneMessage");
                CFLogs.SERVER_LOG.error(errorMsg);
                throw new AIExceptions.JsonSchemaException(errorMsg);
            }

            // Get SCHEMA field - support both "SCHEMA" and "schemaDefinition" keys
            Object schemaObj = chatRequest.containsKey("SCHEMA") ? chatRequest.get("SCHEMA") : chatRequest.get("schemaDefinition");
            // Rejects a null value as well as a non-struct one, because instanceof is false for
            // null.
            if (!(schemaObj instanceof Struct)) {
                String errorMsg = RB.getString(LLMServiceHelper.class, "jsonSchemaFieldMustBeStruct");
                CFLogs.SERVER_LOG.error(errorMsg);
                throw new AIExceptions.JsonSchemaException(errorMsg);
            }
            
            Struct schema = (Struct) schemaObj;

            CFLogs.SERVER_LOG.debug("Building JSON schema internally for chatRequest with auto-generated name");
            if (hasSystemMessage) {
                CFLogs.SERVER_LOG.debug("System message included in JSON schema request");
            }

            // A JsonSchemaException is rethrown unchanged. Any other exception, including one
            // thrown inside chat(ChatRequest), is logged with its message and replaced by a
            // generic JsonSchemaException that does not carry the cause.
            try {
                // Build JsonSchema internally from Struct
                JsonSchema jsonSchema = CFJsonSchemaMapper.fromStruct(schema);

                // Create ResponseFormat internally
                ResponseFormat responseFormat = ResponseFormat.builder()
                        .type(ResponseFormatType.JSON)
                        .jsonSchema(jsonSchema)
                        .build();

                // Build message list with optional system message and user message
                List<ChatMessage> messages = new ArrayList<>();

                // Add system message first (if provided)
                if (hasSystemMessage) {
                    // The system message goes first in the list so the model sees the persona
                    // before the user turn.
                    messages.add(SystemMessage.from(systemMessage));
                }

                // Add user message (if provided)
                if (hasUserMessage) {
                    messages.add(UserMessage.from(userMessage));
                }

                // Create ChatRequest with json schema
                ChatRequest langchainRequest = ChatRequest.builder()
                        .responseFormat(responseFormat)
                        .messages(messages)
                        .build();

                CFLogs.SERVER_LOG.debug("Executing chat with JSON schema from chatRequest struct");
                // Sends the request to config's chat model rather than the assistant, so the
                // streaming handler is not consulted and no RAG retrieval scope is opened.
                return this.chat(langchainRequest);

            } catch (AIExceptions.JsonSchemaException e) {
                // Re-throw JsonSchemaException as-is
                throw e;
            } catch (Exception e) {
                CFLogs.SERVER_LOG.error(RB.getString(LLMServiceHelper.class, "jsonSchemaExecutionFailed") + " " + e.getMessage(), e);
                throw new AIExceptions.JsonSchemaException(RB.getString(LLMServiceHelper.class, "jsonSchemaExecutionFailed"));
            }
        }
        
        //Regular chat request without schema
        String systemMessage = AiUtils.getSystemMessage(chatRequest);
        String userMessage = AiUtils.getChatMessage(chatRequest);

        if (!systemMessage.trim().isEmpty()) {
            this.lastSystemMessage = systemMessage;
        }

        // The check is isEmpty, not a trimmed check. A missing user message becomes a
        // persona-setup call, but a whitespace-only one such as "  " is still sent as a chat.
        if(userMessage.isEmpty()){
            return systemMessage(systemMessage);
        }
        // The raw system message is passed on; if it is blank, chat(UserMessage, String)
        // substitutes the remembered one.
        return this.chat(UserMessage.from(userMessage), systemMessage);
    }

    public Struct chat(String message){
        // Passing "" makes the call use the remembered system message, or no system message if
        // none was ever set.
        return this.chat(UserMessage.from(message), "");
    }

    public Struct chat(String message, String systemMessage){
    	return this.chat(UserMessage.from(message), systemMessage);
    }

    public Struct chat(UserMessage userMessage, String systemMessage){
        // If streaming is requested, route to streaming method
        if (this.streamingHandler != null) {
            return chatStreaming(userMessage, systemMessage);
        }

        CFLogs.SERVER_LOG.debug(userMessage.toString());
        CFLogs.SERVER_LOG.debug(systemMessage);
        // The scope is finalized exactly once, with finalizeScope after the response struct is
        // built or with finalizeScopeWithError in the catch, so a failure while building the
        // struct is also recorded as an error.
        RAGMonitoringHelper.RetrievalMonitoringScope ragScope = RAGMonitoringHelper.beginRetrievalScope();
        GuardrailFailureContext.clear();
        try {
            String effectiveSystemMessage = getEffectiveSystemMessage(systemMessage);
            ChatResponse chatResponse;
            // The tracker is installed only for the duration of the assistant call. The
            // try-with-resources removes it even when the call throws.
            try (RAGMonitoringContext.MonitoringScope __ = RAGMonitoringContext.scope(ragScope.tracker())) {
                // An empty effective message selects the single-argument assistant call, so no
                // empty system prompt is sent.
                if(effectiveSystemMessage.isEmpty()) {
                    chatResponse = aiService.chat(userMessage);
                } else {
                    chatResponse = aiService.chat(userMessage, effectiveSystemMessage);
                }
            }

            // The model's text is turned into a struct by AiUtils.getStruct, and metadata is then
            // added under "metadata".
            String responseText = chatResponse.aiMessage().text();
            Struct response = AiUtils.getStruct(responseText);
            response.put("metadata", AiUtils.getMetadataInStruct(chatResponse.metadata()));
            // Tool requests from the AI message are added only when the struct built from the text
            // has no key of that name, so a key parsed from the reply wins.
            if (!response.containsKey("toolExecutionRequests")) {
                response.put("toolExecutionRequests", AiUtils.getToolExecutionsInStruct(chatResponse.aiMessage().toolExecutionRequests()));
            }

            // Complete successful scope
            ragScope.finalizeScope();

            return response;
        } catch(Exception e) {
            String genericMsg = RB.getString(LLMServiceHelper.class, "chatRequestFailed");
            // Takes the guardrail details and clears them in one step. The log suffix goes to the
            // server log, and the direction and component path go to the thrown exception.
            GuardrailFailureContext.Snapshot gr = GuardrailFailureContext.takeSnapshotAndClear();
            CFLogs.SERVER_LOG.error(AiUtils.buildAiChatServerLogMessage(e, genericMsg, gr.logSuffix), e);
            // Complete scope with error
            ragScope.finalizeScopeWithError(e);
            throw AiUtils.newAiChatFailureException(e, genericMsg, gr.direction, gr.cfcPathWebRelative);
        } finally {
            // Discards any sources captured during this call, ignoring the return value, so they
            // do not carry over into the next call on this thread.
            SourceCapturingContentAggregator.retrieveAndClear();
            GuardrailFailureContext.clear();
        }
    }

    // Direct ChatRequest support for response schema
    public Struct chat(ChatRequest chatRequest){
        // A null request fails with a JsonSchemaException before any logging reads its messages.
        if (chatRequest == null) {
            String errorMsg = RB.getString(LLMServiceHelper.class, "jsonSchemaChatRequestNull");
            CFLogs.SERVER_LOG.error(errorMsg);
            throw new AIExceptions.JsonSchemaException(errorMsg);
        }

        CFLogs.SERVER_LOG.debug("Processing ChatRequest with messages: " + chatRequest.messages().size());
        if (chatRequest.responseFormat() != null) {
            CFLogs.SERVER_LOG.debug("ChatRequest includes responseFormat for structured output");
        }

        // Unlike the assistant path, this path opens no RAG monitoring scope and applies no
        // system-message fallback; the request's own messages are sent as built.
        GuardrailFailureContext.clear();
        try {
            // Goes straight to the configured chat model.
            ChatResponse chatResponse = config.getChatModel().chat(chatRequest);

            String responseText = chatResponse.aiMessage().text();
            // The response is shaped the same way as in chat(UserMessage, String): text parsed
            // into a struct, metadata added, and tool requests added only when absent.
            Struct response = AiUtils.getStruct(responseText);
            response.put("metadata", AiUtils.getMetadataInStruct(chatResponse.metadata()));
            if (!response.containsKey("toolExecutionRequests")) {
                response.put("toolExecutionRequests", AiUtils.getToolExecutionsInStruct(chatResponse.aiMessage().toolExecutionRequests()));
            }

            return response;
        } catch(Exception e) {
            String genericMsg = RB.getString(LLMServiceHelper.class, "chatRequestFailed");
            GuardrailFailureContext.Snapshot gr = GuardrailFailureContext.takeSnapshotAndClear();
            CFLogs.SERVER_LOG.error(AiUtils.buildAiChatServerLogMessage(e, genericMsg, gr.logSuffix), e);
            throw AiUtils.newAiChatFailureException(e, genericMsg, gr.direction, gr.cfcPathWebRelative);
        } finally {
            SourceCapturingContentAggregator.retrieveAndClear();
            GuardrailFailureContext.clear();
        }
    }

    /**
     * Handle streaming chat responses that return immediately
     * @param userMessage The user's message
     * @param systemMessage The system message/prompt
     * @return Struct with a status message (actual results come via callbacks)
     */
    private Struct chatStreaming(UserMessage userMessage, String systemMessage) {
        CFLogs.SERVER_LOG.debug("Streaming chat: " + userMessage.toString());
        CFLogs.SERVER_LOG.debug("System message: " + systemMessage);

        RAGMonitoringHelper.RetrievalMonitoringScope ragScope = RAGMonitoringHelper.beginRetrievalScope();
        GuardrailFailureContext.clear();
        try {
            // Get streaming response from AI service
            String effectiveSystemMessage = getEffectiveSystemMessage(systemMessage);
            TokenStream tokenStream;
            // The monitoring scope wraps only the call that obtains the TokenStream. It is
            // finalized before the stream is started, so nothing the callbacks do later is inside
            // it.
            try (RAGMonitoringContext.MonitoringScope __ = RAGMonitoringContext.scope(ragScope.tracker())) {
                if (!effectiveSystemMessage.isEmpty()) {
                    tokenStream = aiService.chatStreaming(userMessage, effectiveSystemMessage);
                } else {
                    tokenStream = aiService.chatStreaming(userMessage);
                }
            }

            // Finalize monitoring
            ragScope.finalizeScope();

            // Capture streaming monitoring context for async correlation
            StreamingMonitoringHelper.StreamingMonitorContext monitorCtx = StreamingMonitoringHelper.captureContext();

            // Wire up callbacks
            tokenStream
                    .onPartialResponse(streamingHandler::onNext)
                    .onCompleteResponse(chatResponse -> {
                        try {
                            // Convert ChatResponse to Response<AiMessage>
                            Map<String, Object> metadata = new HashMap<>();
                            if (chatResponse.metadata().modelName() != null) {
                                metadata.put("model_name", chatResponse.metadata().modelName());
                            }
                            if (chatResponse.metadata().id() != null) {
                                metadata.put("id", chatResponse.metadata().id());
                            }

                            Response<AiMessage> aiResponse = Response.from(
                                    chatResponse.aiMessage(),
                                    chatResponse.metadata().tokenUsage(),
                                    chatResponse.metadata().finishReason(),
                                    metadata
                            );

                            streamingHandler.onComplete(aiResponse);
                        } finally {
                            StreamingMonitoringHelper.cleanup(monitorCtx);
                        }
                    })
                    .onError(error -> {
                        try {
                            // Clears the guardrail context on the thread that runs the callback
                            // before the handler sees the error.
                            GuardrailFailureContext.clear();
                            streamingHandler.onError(error);
                        } finally {
                            StreamingMonitoringHelper.cleanup(monitorCtx);
                        }
                    })
                    .start();

            // Return immediately-streaming is happening in background
            Struct response = new Struct();
            response.put("message", "Streaming started - responses will be delivered via callbacks");
            return response;

        } catch(Exception e) {
            String genericMsg = RB.getString(LLMServiceHelper.class, "chatRequestFailed");
            GuardrailFailureContext.Snapshot gr = GuardrailFailureContext.takeSnapshotAndClear();
            CFLogs.SERVER_LOG.error(AiUtils.buildAiChatServerLogMessage(e, genericMsg, gr.logSuffix), e);
            // Complete scope with error
            ragScope.finalizeScopeWithError(e);

            // Also notify streaming handler of error
            try {
                // The handler is told about the synchronous failure as well. Anything the handler
                // throws is logged and swallowed, so the original failure is still the one thrown.
                streamingHandler.onError(e);
            } catch (Exception innerE) {
                CFLogs.SERVER_LOG.error(RB.getString(LLMServiceHelper.class, "logStreamingCallbackError"), innerE);
            }

            throw AiUtils.newAiChatFailureException(e, genericMsg, gr.direction, gr.cfcPathWebRelative);
        
        } finally {
            // Captured sources are not cleared here: streaming is async and
            // content arrives via callbacks after this method returns.
            GuardrailFailureContext.clear();
        }
    }

    /**
     * Writes each stored message to standard output using its toString form; it does nothing when
     * no memory was supplied.
     */
    public void printChatMemory(){
        if(this.chatMemory!=null){
            for(ChatMessage message : chatMemory.messages()){
                System.out.println(message);
            }
        }
    }
    
    /**
     * Runs ingestion synchronously on the calling thread and returns the struct from
     * AiServiceProvider.performIngestion. Without an ingestion config it throws
     * IllegalStateException before any monitoring state is created.
     */
    public Struct ingest() {
        if(this.config==null || this.config.getIngestion()==null) {
        	throw new IllegalStateException(RAGException.getMessage("NO_INGESTION_CONFIG"));
        }

        boolean monitoringEnabled = RAGMonitoringHelper.isRagMonitoringEnabled();
        RagPipelineSummary summary = null;
        PhaseTracker tracker = null;
        DocumentJourneyTracker journeyTracker = null;
        // Request data is read only when monitoring is on, so with monitoring off no stat is
        // swapped and the finally block restores nothing.
        RequestMonitorData rmd =  monitoringEnabled ? RequestMonitorData.getCurrent() : null;
        // The stat active before this call is saved here and put back in the finally block,
        // whether ingestion succeeds or fails.
        AIServiceStat previousActiveStat = rmd != null ? rmd.getActiveAIServiceStat() : null;
        AIServiceStat syncStat = null;

        GuardrailFailureContext.clear();
        try {
            if (monitoringEnabled) {
                summary = RAGMonitoringHelper.createPipelineSummary("ingest");
                boolean detailedIngestion = RAGMonitoringHelper.isDetailedIngestionMonitoringEnabled();
                tracker = new PhaseTracker(summary, detailedIngestion);
                journeyTracker = new DocumentJourneyTracker();
                // The journey tracker is placed in the monitoring context for the duration of
                // ingestion. Both exit paths flush it and then clear it.
                RAGMonitoringContext.setJourneyTracker(journeyTracker);
                syncStat = RAGMonitoringHelper.createSyncIngestAIServiceStat(summary, rmd);
                if (syncStat != null) {
                    // The sync stat becomes the request's active AI service stat only while
                    // ingestion runs.
                    rmd.setActiveAIServiceStat(syncStat);
                }
            }
            Struct result;
            // With monitoring off the tracker is null and the scope is opened with null.
            try (RAGMonitoringContext.MonitoringScope __ = RAGMonitoringContext.scope(tracker)) {
                result = AiServiceProvider.performIngestion(config.getIngestion());
            }
            // Flush journey into the summary before propagating failures
            if (journeyTracker != null) {
                journeyTracker.flushTo(summary);
                RAGMonitoringContext.clearJourneyTracker();
            }
            if (summary != null) {
                // The order matters. Segment failures read from the result and phase errors are
                // copied into the summary before it is finalized, and the sync stat is set from
                // the summary last, so it sees the final error state.
                RAGMonitoringHelper.propagateSegmentFailureToSummary(summary, result, "MONITOR_INGEST_ALL_FAILED", "MONITOR_INGEST_PARTIAL_FAILED");
                RAGMonitoringHelper.propagatePhaseErrorToSummary(summary);
                RAGMonitoringHelper.finalizePipelineSummary(summary);
                // Set sync stat status after all propagation
                RAGMonitoringHelper.forceSyncStatErrorFromSummary(summary);
            }
            return result;
        } catch (java.lang.Exception e) {
            // Flush journey AND finalize summary in the error path too
            if (journeyTracker != null) {
                journeyTracker.flushTo(summary);
                RAGMonitoringContext.clearJourneyTracker();
            }
            if (summary != null) {
                // Records a user-safe message and the exception's simple class name, finalizes the
                // summary, and rethrows the same exception.
                summary.setError(RAGException.resolveUserSafeMessage(e));
                summary.setErrorType(e.getClass().getSimpleName());
                RAGMonitoringHelper.finalizePipelineSummary(summary);
            }
            throw e;
        } finally {
            if (syncStat != null && rmd != null) {
                // Restores the saved stat, even when it was null.
                rmd.setActiveAIServiceStat(previousActiveStat);
            }
            GuardrailFailureContext.clear();
        }
    }

    /**
     * Submits ingestion to the shared executor and returns a Future wrapping the Java future. The
     * ingestion config is checked before anything is audited or logged.
     */
    public Future ingestAsync() {
        String operation = "ADVANCED_RAG_INGEST_ASYNC";
        AIServiceStat asyncAIStat = null;
        RagPipelineSummary summary = null;

        if(this.config == null || this.config.getIngestion() == null) {
            throw new IllegalStateException(RAGException.getMessage("NO_INGESTION_CONFIG"));
        }

        CFRAGAuditTrail.auditCFPageMethodCall("system", "aiService.ingestAsync", config.getIngestion());
        RAGLogger.logOperationStart("CFAiService", operation, "ADVANCED_RAG_INGEST_ASYNC_START");

        boolean monitoringEnabled = RAGMonitoringHelper.isRagMonitoringEnabled();
        PhaseTracker tracker = null;
        String requestId = null;
        RequestMonitorData rmd = null;
        // With monitoring on, the summary is marked as async with status "submitted" and a
        // placeholder stat is registered on the request before the work is queued, so the request
        // shows the ingestion while it is pending.
        if (monitoringEnabled) {
            summary = RAGMonitoringHelper.createPipelineSummary("ingest");
            RagPipelineSummary.AsyncContext asyncCtx = summary.getAsyncContext();
            asyncCtx.setAsync(true);
            asyncCtx.setStatus("submitted");

            boolean detailedIngestion = RAGMonitoringHelper.isDetailedIngestionMonitoringEnabled();
            tracker = new PhaseTracker(summary, detailedIngestion);

            rmd = RequestMonitorData.getCurrent();
            requestId = rmd != null ? rmd.getRequestId() : null;
            // This is null when there is no current request data; the callable then receives a
            // null stat.
            asyncAIStat = createAsyncPlaceholderAIServiceStat(summary, rmd);
        }

        IngestionCallable callable = new IngestionCallable(
                null,
                config.getIngestion(),
                operation,
                summary,
                tracker,
                requestId,
                rmd,
                asyncAIStat);

        try {
            // Executor.getInstance().submit runs IngestionCallable with the summary, tracker,
            // request id, request data and placeholder stat it was built with.
            java.util.concurrent.Future<Struct> javaFuture = Executor.getInstance().submit(callable);
            RAGLogger.logInfo("CFAiService", operation, "ADVANCED_RAG_INGEST_ASYNC_SUBMITTED");
            return new Future(javaFuture);
        } catch (RuntimeException e) {
            // Only a RuntimeException thrown by the submission itself is handled here. The
            // placeholder is marked failed and the exception is rethrown, so no Future is
            // returned.
            markAsyncPlaceholderFailed(asyncAIStat, summary, e);
            throw e;
        }
    }

    private AIServiceStat createAsyncPlaceholderAIServiceStat(RagPipelineSummary summary, RequestMonitorData rmd) {
        // No placeholder is made without both a summary and request data.
        if (summary == null || rmd == null) {
            return null;
        }

        FusionContext fusionContext = FusionContext.getCurrent();
        String templatePath = fusionContext != null ? fusionContext.getPagePath() : null;
        // The template path and line come from the current page context, with null and 0 when
        // there is none.
        int lineNo = (fusionContext != null && fusionContext.pageContext != null) ? fusionContext.pageContext.getCurrentLineNo() : 0;
        AIServiceStat stat = new AIServiceStat("ingest", templatePath, lineNo);
        stat.setAiserviceRequestId(AiUtils.generateAIServiceId());
        stat.setRetrieverConfigured(true);
        // Start and end are both set to the summary's start time, with zero duration and status
        // "inprogress", so the stat describes a job that has been submitted but not yet measured.
        stat.setStartTime(summary.getStartTime());
        stat.setEndTime(summary.getStartTime());
        stat.setDurationMs(0L);
        stat.setStatus("inprogress");
        // Copies the request id into the summary's async context, so the summary can be matched to
        // the request.
        if (summary.getAsyncContext() != null && rmd.getRequestId() != null) {
            summary.getAsyncContext().setRequestId(rmd.getRequestId());
        }
        stat.addRagPipelineSummary(summary);
        // Registers the stat in the request's list and flags the request as having AI services, so
        // monitoring can list it alongside other calls.
        rmd.setHasAIServices(true);
        rmd.getAIServiceStatList().add(stat);
        return stat;
    }

    /**
     * Does nothing unless both the placeholder and the summary exist, which is the case only when
     * monitoring was on and request data was found.
     */
    private void markAsyncPlaceholderFailed(AIServiceStat stat, RagPipelineSummary summary, Exception e) {
        if (stat == null || summary == null) {
            return;
        }
        summary.setError(RAGException.resolveUserSafeMessage(e));
        summary.setErrorType(e.getClass().getSimpleName());
        // The summary is marked completed and its async status set to "failed" before its end time
        // and duration are read into the stat.
        summary.setCompleted();
        if (summary.getAsyncContext() != null) {
            summary.getAsyncContext().setStatus("failed");
        }
        stat.setStartTime(summary.getStartTime());
        stat.setEndTime(summary.getEndTime());
        stat.setDurationMs(summary.getDurationMs());
        // The stat is set to "error" and takes its error message and type from the summary, so
        // both records report the same failure.
        stat.setStatus("error");
        stat.setError(summary.getError());
        stat.setErrorType(summary.getErrorType());
    }
}
