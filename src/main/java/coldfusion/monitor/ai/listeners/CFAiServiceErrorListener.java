package coldfusion.monitor.ai.listeners;

import coldfusion.ai.monitor.ActiveAIServiceStatHolder;
import coldfusion.monitor.ai.AIServiceStat;
import coldfusion.monitor.util.RequestMonitorData;

import dev.langchain4j.observability.api.event.AiServiceErrorEvent;
import dev.langchain4j.observability.api.listener.AiServiceErrorListener;

/**
 * AI Service Error Listener for ColdFusion Monitor
 * 
 * This SPI listener is invoked when an AI Service operation fails via
 * LangChain4j's Observability SPI. It resolves and completes the AIServiceStat
 * for the invocation that triggered this listener, then appends it to the
 * current request's RMD.
 * 
 */
public class CFAiServiceErrorListener implements AiServiceErrorListener {
    
    @Override
    public void onEvent(AiServiceErrorEvent event) {
        RequestMonitorData rmd = RequestMonitorData.getCurrent();
        if (rmd == null) {
            return;
        }

        // Resolve and clear the active stat; if none found, this invocation was not tracked.
        AIServiceStat stat = ActiveAIServiceStatHolder.resolveAndClear(rmd);
        if (stat == null) {
            return;
        }

        stat.setCompleted();
        Throwable error = event.error();
        if (error != null) {
            stat.setError(error.getMessage());
            stat.setErrorType(error.getClass().getSimpleName());
        }
        stat.setStatus("error");
        rmd.getAIServiceStatList().add(stat);
    }
}
