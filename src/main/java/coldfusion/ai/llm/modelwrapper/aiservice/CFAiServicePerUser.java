/*
 * Wraps a per-user chat assistant so that every chat call carries a user id. It offers a
 * non-streaming path that returns a Struct built from the model reply, and a streaming path that
 * passes tokens to a handler through callbacks. A concurrent map keeps each user's last non-empty
 * system message, and getEffectiveSystemMessage falls back to it when a call passes an empty one.
 * Both chat paths open a RAG retrieval monitoring scope and clear the thread's guardrail failure
 * context before and after the call, turning failures into a chat failure exception. The ingest
 * methods run the configured ingestion on the calling thread or on the async executor, filling
 * pipeline summaries and AI service stats when RAG monitoring is on.
 */
package coldfusion.ai.llm.modelwrapper.aiservice;

import coldfusion.ai.AiUtils;
import coldfusion.ai.llm.LLMServiceHelper;
import coldfusion.ai.llm.config.AiServiceModelConfig;
import coldfusion.ai.llm.config.consumervalidator.ChatRequestConsumerValidator;
import coldfusion.ai.llm.guardrail.GuardrailFailureContext;
import coldfusion.ai.llm.provider.impl.AiServiceProvider;
import coldfusion.ai.llm.streaming.CFStreamingResponseHandler;
import coldfusion.ai.monitor.StreamingMonitoringHelper;
import coldfusion.ai.rag.audit.CFRAGAuditTrail;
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
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.memory.ChatMemory;
import dev.langchain4j.memory.chat.ChatMemoryProvider;
import dev.langchain4j.model.chat.response.ChatResponse;
import dev.langchain4j.model.output.Response;
import dev.langchain4j.service.TokenStream;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CFAiServicePerUser {

    /**
     * Every chat call goes to this assistant, and the caller's userId is passed along with each
     * call.
     */
    private ChatAssistantPerUser aiService;
    /**
     * When non-null, every private chat call takes the streaming path and returns only a status
     * Struct instead of the model's reply.
     */
    private CFStreamingResponseHandler streamingHandler;
    /**
     * Read only by printChatMemory, which looks up a user's memory by userId.
     */
    private ChatMemoryProvider chatMemoryProvider;
    /**
     * May be null, in which case ingest and ingestAsync throw IllegalStateException; chat never
     * reads it.
     */
    private AiServiceModelConfig config;
    
    // Per-user last system message registry for AIServices
    private final ConcurrentHashMap<String, String> lastSystemMessagePerUser = new ConcurrentHashMap<>();
    
    /**
     * A non-null, non-empty argument wins; otherwise the user's stored message is used, or "" if
     * none is stored. For example, if user "a" stored "Be terse", a later call for "a" with ""
     * uses "Be terse". A null argument is treated like an empty one.
     */
    private String getEffectiveSystemMessage(String systemMessage, String userId) {
        return (systemMessage != null && !systemMessage.isEmpty()) ? systemMessage : lastSystemMessagePerUser.getOrDefault(userId, "");
    }

    /**
     * Without a config, ingestion is unavailable; without a streaming handler, chat is always
     * non-streaming.
     */
    public CFAiServicePerUser(ChatAssistantPerUser chatAssistantPerUser, ChatMemoryProvider chatMemoryProvider) {
        this(chatAssistantPerUser, chatMemoryProvider, null, null);
    }

    public CFAiServicePerUser(ChatAssistantPerUser chatAssistantPerUser, ChatMemoryProvider chatMemoryProvider, AiServiceModelConfig config) {
        this(chatAssistantPerUser, chatMemoryProvider, config, null);
    }

    public CFAiServicePerUser(ChatAssistantPerUser chatAssistantPerUser, ChatMemoryProvider chatMemoryProvider, AiServiceModelConfig config, CFStreamingResponseHandler streamingHandler) {
        this.aiService = chatAssistantPerUser;
        this.chatMemoryProvider = chatMemoryProvider;
        this.config = config;
        this.streamingHandler = streamingHandler;
    }

    public Struct systemMessage(String systemMessage, String userId) {
        if (!systemMessage.isEmpty()) {
            lastSystemMessagePerUser.put(userId, systemMessage);
        }
        return chat(UserMessage.from("Acknowledge."), systemMessage + ". I'm just setting up your persona, please acknowledge that you understand and give a short confirmation.", userId);
    }
    
    /**
     * Every caller that omits an id shares the "defaultuser" key, so they share one stored system
     * message.
     */
    public Struct systemMessage(String systemMessage) {
        return systemMessage(systemMessage, "defaultuser");
    }

    public Struct chat(Struct chatRequest) {
        return chat(chatRequest, "defaultuser");
    }

    public Struct chat(Struct chatRequest, String userId) {
        // Validation runs before anything is stored, so a rejected request leaves the per-user
        // system message unchanged.
        ChatRequestConsumerValidator.INSTANCE.validate(chatRequest);

        String systemMessage = AiUtils.getSystemMessage(chatRequest);
        String userMessage = AiUtils.getChatMessage(chatRequest);
        
        // Store the system message for future use in this user's session
        if (!systemMessage.isEmpty()) {
            lastSystemMessagePerUser.put(userId, systemMessage);
        }

        // An empty user message means the request only sets a persona; systemMessage stores it
        // again, which only repeats the same put, and returns the model's acknowledgement.
        if (userMessage.isEmpty()) {
            return systemMessage(systemMessage, userId);
        }

        return chat(UserMessage.from(userMessage), systemMessage, userId);
    }

    public Struct chat(String message) {
        // Passing "" as the system message makes the call fall back to this user's stored system
        // message, if any.
        return chat(UserMessage.from(message), "", "defaultuser");
    }

    public Struct chat(String message, String userId) {
        return chat(UserMessage.from(message), "", userId);
    }

    private Struct chat(UserMessage userMessage, String systemMessage, String userId) {
        // Check if streaming handler is provided
        if (streamingHandler != null) {
            return chatStreaming(userMessage, systemMessage, userId);
        }

        // Non-streaming
        CFLogs.SERVER_LOG.debug(userMessage.toString());
        CFLogs.SERVER_LOG.debug(systemMessage);

        // The scope is finalized with finalizeScope on success, or with finalizeScopeWithError in
        // the catch block, so each opened scope ends exactly one way.
        RAGMonitoringHelper.RetrievalMonitoringScope ragScope =
                RAGMonitoringHelper.beginRetrievalScope();
        // Clearing first keeps a guardrail failure left over from an earlier call on this thread
        // from being blamed on this one.
        GuardrailFailureContext.clear();
        try {
            ChatResponse chatResponse;
            String effective = getEffectiveSystemMessage(systemMessage, userId);
            // The tracker is installed only around the model call, so retrieval done inside it is
            // attributed to this scope, and it is closed even if chat throws.
            try (RAGMonitoringContext.MonitoringScope ignored = RAGMonitoringContext.scope(ragScope.tracker())) {
                // An empty effective message selects the assistant overload that takes no system
                // message.
                if (effective.isEmpty()) {
                    chatResponse = aiService.chat(userMessage, userId);
                } else {
                    chatResponse = aiService.chat(userMessage, effective, userId);
                }
            }
            CFLogs.SERVER_LOG.debug("Chat completed for userId: " + userId);

            String responseText = chatResponse.aiMessage().text();
            Struct response = AiUtils.getStruct(responseText);
            response.put("metadata", AiUtils.getMetadataInStruct(chatResponse.metadata()));
            // getStruct may already have put toolExecutionRequests into the Struct; the value from
            // the AiMessage is added only when that key is absent.
            if (!response.containsKey("toolExecutionRequests")) {
                response.put("toolExecutionRequests",
                        AiUtils.getToolExecutionsInStruct(chatResponse.aiMessage().toolExecutionRequests()));
            }

            // Reached only after the response Struct is built, so an exception while building it
            // is still reported through finalizeScopeWithError.
            ragScope.finalizeScope();
            return response;
        } catch (Exception e) {
            String genericMsg = RB.getString(LLMServiceHelper.class, "chatRequestFailed");
            // The snapshot is taken and cleared once, then reused for both the log suffix and the
            // thrown exception's direction and CFC path.
            GuardrailFailureContext.Snapshot gr = GuardrailFailureContext.takeSnapshotAndClear();
            CFLogs.SERVER_LOG.error(AiUtils.buildAiChatServerLogMessage(e, genericMsg, gr.logSuffix), e);
            ragScope.finalizeScopeWithError(e);
            throw AiUtils.newAiChatFailureException(e, genericMsg, gr.direction, gr.cfcPathWebRelative);
        } finally {
            // A second clear on every exit, so the thread leaves with no guardrail state from this
            // call.
            GuardrailFailureContext.clear();
        }
    }

    /**
     * Handles streaming chat interactions with the LLM.
     * Uses CFStreamingResponseHandler to process tokens as they arrive via callbacks.
     *
     * @param userMessage the user's message
     * @param systemMessage the system message for context
     * @param userId the user ID for memory isolation
     * @return a Struct with a message stating that streaming has started
     * @throws RuntimeException if streaming fails
     */
    private Struct chatStreaming(UserMessage userMessage, String systemMessage, String userId) {
        CFLogs.SERVER_LOG.debug("Streaming chat for userId: " + userId);
        CFLogs.SERVER_LOG.debug("User message: " + userMessage.toString());
        CFLogs.SERVER_LOG.debug("System message: " + systemMessage);

        RAGMonitoringHelper.RetrievalMonitoringScope ragScope =
                RAGMonitoringHelper.beginRetrievalScope();
        // Cleared for the same reason as the non-streaming path: stale failures on this thread
        // must not be attributed to this request.
        GuardrailFailureContext.clear();
        try {
            TokenStream tokenStream;
            String effective = getEffectiveSystemMessage(systemMessage, userId);
            try (RAGMonitoringContext.MonitoringScope ignored = RAGMonitoringContext.scope(ragScope.tracker())) {
                if (!effective.isEmpty()) {
                    tokenStream = aiService.chatStreaming(userMessage, effective, userId);
                } else {
                    tokenStream = aiService.chatStreaming(userMessage, userId);
                }
            }
            // The scope is finalized once the stream is created, before any token arrives, so
            // errors raised later during streaming go to the onError callback and not to
            // finalizeScopeWithError.
            ragScope.finalizeScope();
            // The monitoring context is captured on the calling thread; each terminal callback
            // releases it in a finally block, so it is freed even if the handler throws.
            StreamingMonitoringHelper.StreamingMonitorContext monitorCtx =
                    StreamingMonitoringHelper.captureContext();
            //start streaming
            tokenStream
                    .onPartialResponse(streamingHandler::onNext)
                    .onCompleteResponse(chatResponse -> {
                        try {
                            // model_name and id are added only when the response metadata has
                            // them, so the handler may receive an empty map.
                            Map<String, Object> metadata = new HashMap<>();
                            if (chatResponse.metadata().modelName() != null) {
                                metadata.put("model_name", chatResponse.metadata().modelName());
                            }
                            if (chatResponse.metadata().id() != null) {
                                metadata.put("id", chatResponse.metadata().id());
                            }

                            // Build completion response with metrics
                            Response<AiMessage> streamResponse = Response.<AiMessage>from(
                                    chatResponse.aiMessage(),
                                    chatResponse.metadata().tokenUsage(),
                                    chatResponse.metadata().finishReason(),
                                    metadata
                            );
                            // The ChatResponse is rewrapped as a Response carrying token usage,
                            // finish reason and the metadata map, which is what the handler's
                            // onComplete takes.
                            streamingHandler.onComplete(streamResponse);
                        } finally {
                            StreamingMonitoringHelper.cleanup(monitorCtx);
                        }
                    })
                    .onError(error -> {
                        try {
                            // Guardrail state is cleared where the error callback runs before the
                            // handler sees the error.
                            GuardrailFailureContext.clear();
                            streamingHandler.onError(error);
                        } finally {
                            StreamingMonitoringHelper.cleanup(monitorCtx);
                        }
                    })
                    .start();

            // Return a status Struct - responses are delivered via callbacks
            Struct response = new Struct();
            // The caller gets only this status message; the model's text reaches the caller solely
            // through the handler callbacks.
            response.put("message", "Streaming started - responses will be delivered via callbacks");
            return response;
        } catch (Exception e) {
            String genericMsg = RB.getString(LLMServiceHelper.class, "chatRequestFailed");
            GuardrailFailureContext.Snapshot gr = GuardrailFailureContext.takeSnapshotAndClear();
            CFLogs.SERVER_LOG.error(AiUtils.buildAiChatServerLogMessage(e, genericMsg, gr.logSuffix), e);
            ragScope.finalizeScopeWithError(e);
            // Notify the handler of the error
            try {
                // The handler is told about a failure even though the caller also gets an
                // exception; a throw from the handler is only logged, so the original chat failure
                // remains the exception thrown.
                streamingHandler.onError(e);
            } catch (Exception innerE) {
                CFLogs.SERVER_LOG.error(RB.getString(LLMServiceHelper.class, "logStreamingCallbackError"), innerE);
            }
            throw AiUtils.newAiChatFailureException(e, genericMsg, gr.direction, gr.cfcPathWebRelative);
        } finally {
            GuardrailFailureContext.clear();
        }
    }

    /**
     * Prints to standard output; a user with no memory from the provider prints nothing.
     */
    public void printChatMemory(String userId) {
        ChatMemory chatMemory = chatMemoryProvider.get(userId);
        if (chatMemory != null) {
            for (ChatMessage message : chatMemory.messages()) {
                System.out.println(message);
            }
        }
    }

    /**
     * Performs synchronous ingestion using the configured ingestion settings.
     * This method blocks until ingestion is complete.
     *
     * @return a Struct with the ingestion result
     * @throws IllegalStateException if no ingestion config is provided
     */
    public Struct ingest() {
        if (config == null || config.getIngestion() == null) {
            throw new IllegalStateException(RAGException.getMessage("NO_INGESTION_CONFIG"));
        }

        // Monitoring setup
        boolean monitoringEnabled = RAGMonitoringHelper.isRagMonitoringEnabled();
        RagPipelineSummary summary = null;
        PhaseTracker tracker = null;
        DocumentJourneyTracker journeyTracker = null;
        // The request monitor data is fetched only when monitoring is on, and the currently active
        // stat is kept so the finally block can restore it.
        RequestMonitorData rmd = monitoringEnabled ? RequestMonitorData.getCurrent() : null;
        AIServiceStat previousActiveStat = (rmd != null ? rmd.getActiveAIServiceStat() : null);
        AIServiceStat syncStat = null;

        GuardrailFailureContext.clear();
        try {
            if (monitoringEnabled) {
                summary = RAGMonitoringHelper.createPipelineSummary("ingest");
                boolean detailedIngestion = RAGMonitoringHelper.isDetailedIngestionMonitoringEnabled();
                tracker = new PhaseTracker(summary, detailedIngestion);
                journeyTracker = new DocumentJourneyTracker();
                RAGMonitoringContext.setJourneyTracker(journeyTracker);
                // While ingestion runs, the sync stat becomes the request's active stat, so work
                // recorded during ingestion is attached to it.
                syncStat = RAGMonitoringHelper.createSyncIngestAIServiceStat(summary, rmd);
                if (syncStat != null) {
                    rmd.setActiveAIServiceStat(syncStat);
                }
            }

            Struct result;
            // With monitoring off the tracker is null, and the scope is opened with null.
            try (RAGMonitoringContext.MonitoringScope ignored = RAGMonitoringContext.scope(tracker)) {
                result = AiServiceProvider.performIngestion(config.getIngestion());
            }

            // Flush journey data and propagate segment failures into the summary before the sync stat error is derived from it
            if (journeyTracker != null) {
                journeyTracker.flushTo(summary);
                RAGMonitoringContext.clearJourneyTracker();
            }
            if (summary != null) {
                // The two message keys label a result in which every segment failed versus only
                // some.
                RAGMonitoringHelper.propagateSegmentFailureToSummary(
                        summary, result, "MONITOR_INGEST_ALL_FAILED", "MONITOR_INGEST_PARTIAL_FAILED");
                RAGMonitoringHelper.propagatePhaseErrorToSummary(summary);
                RAGMonitoringHelper.finalizePipelineSummary(summary);
                // Runs last because it derives the sync stat's error from the summary after the
                // failures and phase errors have been propagated and the summary finalized.
                RAGMonitoringHelper.forceSyncStatErrorFromSummary(summary);
            }
            return result;
        } catch (Exception e) {
            // On failure the journey data is still flushed, so documents processed before the
            // exception appear in the summary.
            if (journeyTracker != null) {
                journeyTracker.flushTo(summary);
                RAGMonitoringContext.clearJourneyTracker();
            }
            if (summary != null) {
                summary.setError(RAGException.resolveUserSafeMessage(e));
                // The error type is the exception's simple class name, for example
                // "IllegalStateException".
                summary.setErrorType(e.getClass().getSimpleName());
                RAGMonitoringHelper.finalizePipelineSummary(summary);
            }
            throw e;
        } finally {
            // The previous active stat is restored only when this method replaced it, so a request
            // without a sync stat is left untouched.
            if (syncStat != null && rmd != null) {
                rmd.setActiveAIServiceStat(previousActiveStat);
            }
            GuardrailFailureContext.clear();
        }
    }
    
    /**
     * Starts asynchronous ingestion - returns a Future immediately.
     * The actual ingestion happens in a background thread.
     * Use the returned Future to check status and retrieve results.
     *
     * @return a Future that will contain the ingestion results
     * @throws IllegalStateException if no ingestion config is provided
     */
    public Future ingestAsync() {
        final String OPERATION = "ADVANCED_RAG_INGEST_ASYNC";
        AIServiceStat asyncAIStat = null;
        RagPipelineSummary summary = null;
        
        // Checked before auditing and logging, so a missing config produces no audit entry and no
        // start log.
        if (config == null || config.getIngestion() == null) {
            throw new IllegalStateException(RAGException.getMessage("NO_INGESTION_CONFIG"));
        }

        // The audit entry is recorded with "system" as the caller.
        CFRAGAuditTrail.auditCFPageMethodCall("system", "aiServicePerUser.ingestAsync", config.getIngestion());

        RAGLogger.logOperationStart("CFAiServicePerUser", OPERATION, "ADVANCED_RAG_INGEST_ASYNC_START");

        // Monitoring setup
        boolean monitoringEnabled = RAGMonitoringHelper.isRagMonitoringEnabled();
        PhaseTracker tracker = null;
        String requestId = null;
        RequestMonitorData rmd = null;

        // The summary is marked async and "submitted" before submission, and a placeholder stat is
        // added to the request at once, so the request shows the ingestion while the background
        // work has not finished.
        if (monitoringEnabled) {
            summary = RAGMonitoringHelper.createPipelineSummary("ingest");
            RagPipelineSummary.AsyncContext asyncCtx = summary.getAsyncContext();
            asyncCtx.setAsync(true);
            asyncCtx.setStatus("submitted");
            boolean detailedIngestion = RAGMonitoringHelper.isDetailedIngestionMonitoringEnabled();
            tracker = new PhaseTracker(summary, detailedIngestion);
            rmd = RequestMonitorData.getCurrent();
            requestId = (rmd != null ? rmd.getRequestId() : null);
            asyncAIStat = createAsyncPlaceholderAIServiceStat(summary, rmd);
        }

        // With monitoring off, the summary, tracker, request id, monitor data and placeholder stat
        // are all null.
        IngestionCallable callable = new IngestionCallable(null, config.getIngestion(), OPERATION, summary, tracker, requestId, rmd, asyncAIStat);

        try {
            // If submission throws a RuntimeException, the placeholder is marked failed before
            // rethrowing, so the monitor never shows a submission that never ran as in progress.
            java.util.concurrent.Future<Struct> javaFuture = Executor.getInstance().submit(callable);

            RAGLogger.logInfo("CFAiServicePerUser", OPERATION, "ADVANCED_RAG_INGEST_ASYNC_SUBMITTED");

            // Returns at once without waiting; results and status are read from the wrapped
            // future.
            return new Future(javaFuture);
        } catch (RuntimeException e) {
            markAsyncPlaceholderFailed(asyncAIStat, summary, e);
            throw e;
        }
    }

    /**
     * Returns null unless both the summary and the monitor data exist, and a null stat makes
     * markAsyncPlaceholderFailed do nothing.
     */
    private AIServiceStat createAsyncPlaceholderAIServiceStat(RagPipelineSummary summary, RequestMonitorData rmd) {
        if (summary == null || rmd == null) {
            return null;
        }
        FusionContext fusionContext = FusionContext.getCurrent();
        String templatePath = fusionContext != null ? fusionContext.getPagePath() : null;
        // When there is no fusion or page context, the line number is 0 and the template path is
        // null.
        int lineNo = fusionContext != null && fusionContext.pageContext != null
                ? fusionContext.pageContext.getCurrentLineNo()
                : 0;
        AIServiceStat stat = new AIServiceStat("ingest", templatePath, lineNo);
        stat.setAiserviceRequestId(coldfusion.ai.AiUtils.generateAIServiceId());
        stat.setRetrieverConfigured(true);
        // Start and end are both the summary start, with duration 0 and status "inprogress"; this
        // is the placeholder state the callable receives.
        stat.setStartTime(summary.getStartTime());
        stat.setEndTime(summary.getStartTime());
        stat.setDurationMs(0L);
        stat.setStatus("inprogress");
        // The request id is copied into the async context only when both the context and the id
        // exist.
        if (summary.getAsyncContext() != null && rmd.getRequestId() != null) {
            summary.getAsyncContext().setRequestId(rmd.getRequestId());
        }
        stat.addRagPipelineSummary(summary);
        rmd.setHasAIServices(true);
        // Adding the stat to the request's list, and flagging that the request has AI services, is
        // what makes the placeholder visible to request monitoring.
        rmd.getAIServiceStatList().add(stat);
        return stat;
    }

    private void markAsyncPlaceholderFailed(AIServiceStat stat, RagPipelineSummary summary, Exception exception) {
        // Does nothing when monitoring was off or no placeholder was created, since there is
        // nothing to update.
        if (stat == null || summary == null) {
            return;
        }
        summary.setError(RAGException.resolveUserSafeMessage(exception));
        summary.setErrorType(exception.getClass().getSimpleName());
        // The summary is completed before its end time and duration are copied, so the stat gets
        // the failure's real timing instead of the placeholder's zero duration.
        summary.setCompleted();
        if (summary.getAsyncContext() != null) {
            summary.getAsyncContext().setStatus("failed");
        }
        stat.setStartTime(summary.getStartTime());
        stat.setEndTime(summary.getEndTime());
        stat.setDurationMs(summary.getDurationMs());
        // The stat takes the summary's user-safe error and error type, so both records report the
        // same failure.
        stat.setStatus("error");
        stat.setError(summary.getError());
        stat.setErrorType(summary.getErrorType());
    }
}
