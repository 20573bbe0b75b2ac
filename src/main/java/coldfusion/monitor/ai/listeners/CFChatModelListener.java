package coldfusion.monitor.ai.listeners;

import coldfusion.ai.AiUtils;
import coldfusion.ai.monitor.ActiveAIServiceStatHolder;
import coldfusion.filter.FusionContext;
import coldfusion.monitor.Configuration;
import coldfusion.monitor.ai.AIServiceStat;
import coldfusion.monitor.ai.LLMCallStat;
import coldfusion.monitor.util.RequestMonitorData;

import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.SystemMessage;
import dev.langchain4j.data.message.ToolExecutionResultMessage;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.model.ModelProvider;
import dev.langchain4j.model.chat.listener.ChatModelErrorContext;
import dev.langchain4j.model.chat.listener.ChatModelListener;
import dev.langchain4j.model.chat.listener.ChatModelRequestContext;
import dev.langchain4j.model.chat.listener.ChatModelResponseContext;
import dev.langchain4j.model.chat.request.ChatRequest;

/**
 * Listener for AI Model (LLM) call events.
 * 
 * This listener is invoked when the actual LLM API is called (per-model-call).
 * It provides detailed metrics including tokens, streaming status, and response data.
 * 
 * Note: LLM calls are added to RMD's LLMCallStatList when they complete.
 * 
 */
public class CFChatModelListener implements ChatModelListener {

    private final static String RMD_ATTRIBUTE_KEY = "cf.monitor.rmd";
    private final static String LLM_STAT_ATTRIBUTE_KEY = "cf.monitor.llmstat";
    private final static String AI_STAT_ATTRIBUTE_KEY = "cf.monitor.aistat";
    
    /**
     * Called when a chat model request starts.
     * Creates a LLMCallStat and stores it in RMD thread-local for later retrieval.
     */
    @Override
    public void onRequest(ChatModelRequestContext requestContext) {
        if(!Configuration.INSTANCE.getMonitorSettings().getAdvancedMonitoring().isAiMetrics()){
            return; 
        }

        RequestMonitorData rmd = RequestMonitorData.getCurrent();

        // Only process if we have valid RMD for this request
        if (rmd == null || !rmd.doMonitor()) {
            return;
        }

        requestContext.attributes().put(RMD_ATTRIBUTE_KEY, rmd);
        
        // The chatRequest should never be null, but defensively we check
        if (requestContext.chatRequest() == null) {
            return;
        }

        String provider = extractProvider(requestContext.modelProvider()); 
        String model = requestContext.chatRequest().modelName();

        // Create LLMCall stat
        LLMCallStat stat = new LLMCallStat(provider, model);
        stat.setCallId(AiUtils.generateLLMCallId());
        
        // Get line number from FusionContext
        FusionContext fc = FusionContext.getCurrent();
        
        if (fc != null) {
            stat.setLineNo(fc.pageContext.getCurrentLineNo());
        }

        // Read the active AI service stat to get the request ID that links LLM stats to it.
        AIServiceStat aiServiceStat = ActiveAIServiceStatHolder.resolve(rmd);

        if (aiServiceStat != null) {
            stat.setAiserviceRequestId(aiServiceStat.getAiserviceRequestId());
        }

        // Set max tokens if available
        if (requestContext.chatRequest().maxOutputTokens() != null) {
            stat.setMaxTokens(requestContext.chatRequest().maxOutputTokens());
        }
        
        stat.setStreaming(false); // Will be updated in onResponse/onError for streaming AI services
        
        // Extract prompt text if enabled
        if (Configuration.INSTANCE.getMonitorSettings().getAdvancedMonitoring().isAiPersistInputOutput()) {
            String promptText = extractPromptText(requestContext.chatRequest());
            stat.setPromptText(promptText);
        }
        
        // Set started timestamp
        stat.setStarted();
        
        // Set as active LLM call stat IMMEDIATELY 
        rmd.setActiveLLMCallStat(stat);
        
        // Also store in requestContext.attributes(), since onResponse/onError
        // may run on a different thread than onRequest
        requestContext.attributes().put(LLM_STAT_ATTRIBUTE_KEY, stat);
        
        // Preserve the aiStat reference, since the active holder may be cleared
        // before the response arrives
        if (aiServiceStat != null) {
            requestContext.attributes().put(AI_STAT_ATTRIBUTE_KEY, aiServiceStat);
        }
    }

    /**
     * Called when LLM response is received.
     * Updates the active LLM call stat with response data and adds it to RMD list.
     */
    @Override
    public void onResponse(ChatModelResponseContext responseContext) {
        RequestMonitorData rmd = RequestMonitorData.getCurrent();

        if (rmd != responseContext.attributes().get(RMD_ATTRIBUTE_KEY)) {
            rmd = (RequestMonitorData) responseContext.attributes().get(RMD_ATTRIBUTE_KEY);

            if (rmd != null) {
                RequestMonitorData.attachToCurrentThread(rmd);                
            }
        }

        if (rmd == null) {
            return;
        }

        // Try thread-local first (fastest)
        LLMCallStat stat = rmd.getActiveLLMCallStat();

        // Fallback to context attributes for cross-thread scenarios
        if (stat == null) {
            stat = (LLMCallStat) responseContext.attributes().get(LLM_STAT_ATTRIBUTE_KEY);
        }
        
        // If we still don't have a stat, skip processing
        if (stat == null) {
            return;
        }
        rmd.setActiveLLMCallStat(null);
        
        // detect streaming scenario and retrieve aiStat from the context attributes
        AIServiceStat aiStat = (AIServiceStat) responseContext.attributes().get(AI_STAT_ATTRIBUTE_KEY);
        
        if (aiStat != null && aiStat.isStreaming()) {
            // Mark stat as streaming
            stat.setStreaming(true);
            
            // Re-attach aiStat to THIS thread's ActiveAIServiceStatHolder for the streaming callbacks
            ActiveAIServiceStatHolder.set(aiStat);
        }
        
        // Set completed timestamp
        stat.setCompleted();
        
        // Extract response data
        if (responseContext.chatResponse() != null) {
            // Extract token usage
            if (responseContext.chatResponse().tokenUsage() != null) {
                stat.setPromptTokens(responseContext.chatResponse().tokenUsage().inputTokenCount());
                stat.setCompletionTokens(responseContext.chatResponse().tokenUsage().outputTokenCount());
                stat.setTotalTokens(responseContext.chatResponse().tokenUsage().totalTokenCount());
            }
            
            // Extract finish reason
            if (responseContext.chatResponse().finishReason() != null) {
                stat.setFinishReason(responseContext.chatResponse().finishReason().toString());
            }
            
            // Extract response text if enabled
            if (Configuration.INSTANCE.getMonitorSettings().getAdvancedMonitoring().isAiPersistInputOutput()) {
                if (responseContext.chatResponse().aiMessage() != null) {
                    Object msg = AiUtils.getStruct(responseContext.chatResponse().aiMessage().text()).get("message");
                    stat.setResponseText(msg != null ? msg.toString() : null);
                }
            }
        }
        
        // Mark status as success
        stat.setStatus("success");
        
        // Add LLM call stat directly to RMD list
        rmd.getLLMCallStatList().add(stat);
    }
    
    @Override
    public void onError(ChatModelErrorContext errorContext) {
        RequestMonitorData rmd = RequestMonitorData.getCurrent();

        if (rmd != errorContext.attributes().get(RMD_ATTRIBUTE_KEY)) {
            rmd = (RequestMonitorData) errorContext.attributes().get(RMD_ATTRIBUTE_KEY);

            if (rmd != null) {
                RequestMonitorData.attachToCurrentThread(rmd);                
            }
        }

        if (rmd == null) {
            return;
        }

        // Try thread-local first (fastest)
        LLMCallStat stat = rmd.getActiveLLMCallStat();

        // Fallback to context attributes for cross-thread scenarios
        if (stat == null) {
            stat = (LLMCallStat) errorContext.attributes().get(LLM_STAT_ATTRIBUTE_KEY);
        }

        // If we still don't have a stat, skip processing
        if (stat == null) {
            return;
        } 
        rmd.setActiveLLMCallStat(null);
        
        // detect streaming scenario and retrieve aiStat from the context attributes
        AIServiceStat aiStat = (AIServiceStat) errorContext.attributes().get(AI_STAT_ATTRIBUTE_KEY);
        
        if (aiStat != null && aiStat.isStreaming()) {
            // Mark stat as streaming
            stat.setStreaming(true);
            
            // Re-attach aiStat to THIS thread's ActiveAIServiceStatHolder for consistency
            ActiveAIServiceStatHolder.set(aiStat);
        }
        
        // Set completed timestamp
        stat.setCompleted();
        
        // Record error details
        if (errorContext.error() != null) {
            stat.setError(errorContext.error().getMessage());
        }
        
        // Mark status as error
        stat.setStatus("error");
        
        // Add LLM call stat directly to RMD list
        rmd.getLLMCallStatList().add(stat);
    }

    /**
     * Extracts provider name from ModelProvider enum.
     */
    private String extractProvider(ModelProvider modelProvider) {
        if (modelProvider == null) {
            return "unknown";
        }
        
        String providerName = modelProvider.name();
        return providerName != null ? providerName : "unknown";
    }
    
    /**
     * Extracts prompt text from chat request.
     */
    private String extractPromptText(ChatRequest chatRequest) {
        if (chatRequest.messages() == null || chatRequest.messages().isEmpty()) {
            return null;
        }
        
        StringBuilder promptBuilder = new StringBuilder();
        chatRequest.messages().forEach(message -> {
            String messageText = getMessageText(message);
            if (messageText != null && !messageText.isEmpty()) {
                if (promptBuilder.length() > 0) {
                    promptBuilder.append("\n");
                }
                
                // Add role prefix for clarity
                String role = message.type().toString().toLowerCase();
                promptBuilder.append("[").append(role).append("]: ").append(messageText);
            }
        });
        
        return promptBuilder.length() > 0 ? promptBuilder.toString() : null;
    }
    
    /**
     * Extracts text from various message types.
     */
    private String getMessageText(ChatMessage message) {
        if (message == null) {
            return null;
        } else if (message instanceof AiMessage) {
            return ((AiMessage) message).text();
        } else if (message instanceof UserMessage) {
            return AiUtils.extractRawUserMessageText((UserMessage) message);
        } else if (message instanceof SystemMessage) {
            return ((SystemMessage) message).text();
        } else if (message instanceof ToolExecutionResultMessage) {
            return ((ToolExecutionResultMessage) message).text();
        }
        return null;
    }
}
