package coldfusion.monitor.ai.listeners;

import coldfusion.ai.AiUtils;
import coldfusion.ai.monitor.ActiveAIServiceStatHolder;
import coldfusion.monitor.Configuration;
import coldfusion.monitor.ai.AIServiceStat;
import coldfusion.monitor.util.RequestMonitorData;

import dev.langchain4j.observability.api.event.AiServiceResponseReceivedEvent;
import dev.langchain4j.observability.api.listener.AiServiceResponseReceivedListener;

/**
 * AI Service Response Received Listener for ColdFusion Monitor
 * 
 * This SPI listener is invoked when the AI Service-level response is received
 * via LangChain4j's Observability SPI.
 * 
 * This listener's job is simply to set the response text on the stat
 * 
 */
public class CFAiServiceResponseReceivedListener implements AiServiceResponseReceivedListener {
    
    @Override
    public void onEvent(AiServiceResponseReceivedEvent event) {
        RequestMonitorData rmd = RequestMonitorData.getCurrent();
        if (rmd == null) {
            return;
        }

        AIServiceStat stat = ActiveAIServiceStatHolder.resolve(rmd);
        if (stat == null) {
            return;
        }

        // Extract response text
        if (event.response() != null &&
            event.response().aiMessage() != null &&
            Configuration.INSTANCE.getMonitorSettings().getAdvancedMonitoring().isAiPersistInputOutput()) {
            
            Object msg = AiUtils.getStruct(event.response().aiMessage().text()).get("message");
            stat.setAssistantResponse(msg != null ? msg.toString() : null);

        }
    }
}
