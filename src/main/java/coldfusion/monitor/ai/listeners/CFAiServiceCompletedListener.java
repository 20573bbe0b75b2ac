package coldfusion.monitor.ai.listeners;

import coldfusion.ai.monitor.ActiveAIServiceStatHolder;
import coldfusion.monitor.ai.AIServiceStat;
import coldfusion.monitor.util.RequestMonitorData;

import dev.langchain4j.observability.api.event.AiServiceCompletedEvent;
import dev.langchain4j.observability.api.listener.AiServiceCompletedListener;

/**
 * AI Service Completed Listener for ColdFusion Monitor
 * 
 * This SPI listener is invoked when an AI Service operation completes via
 * LangChain4j's Observability SPI. It resolves and completes the AIServiceStat
 * for the invocation that triggered this listener, then appends it to the
 * current request's RMD.
 * 
 */
public class CFAiServiceCompletedListener implements AiServiceCompletedListener {
    
    @Override
    public void onEvent(AiServiceCompletedEvent event) {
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
        stat.setStatus("success");
        rmd.getAIServiceStatList().add(stat);
    }
}
