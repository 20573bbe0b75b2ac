package coldfusion.monitor.ai.listeners;

import coldfusion.ai.AiUtils;
import coldfusion.filter.FusionContext;
import coldfusion.monitor.Configuration;
import coldfusion.monitor.ai.AIServiceStat;
import coldfusion.monitor.util.RequestMonitorData;

import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.observability.api.event.AiServiceStartedEvent;
import dev.langchain4j.observability.api.listener.AiServiceStartedListener;

import java.util.List;

/**
 * AI Service Started Listener for ColdFusion Monitor
 *
 * This SPI listener is invoked when an AI Service operation starts via
 * LangChain4j's Observability SPI. It creates the stat for the invocation
 * and sets it as the active AI service stat on the current request's RMD.
 *
 */
public class CFAiServiceStartedListener implements AiServiceStartedListener {

    @Override
    public void onEvent(AiServiceStartedEvent event) {
        // Check if AI metrics monitoring is enabled
        if (!Configuration.INSTANCE.getMonitorSettings().getAdvancedMonitoring().isAiMetrics()) {
            return;
        }

        // Get RMD - only process if we have valid monitoring context
        RequestMonitorData rmd = RequestMonitorData.getCurrent();
        if (rmd == null || !rmd.doMonitor()) {
            return;
        }

        FusionContext fc = FusionContext.getCurrent();

        String templatePath = (fc != null) ? fc.getPagePath() : null;
        int lineNo = (fc != null) ? fc.pageContext.getCurrentLineNo() : 0;

        String methodName = event.invocationContext().methodName();
        String operation = AiUtils.extractOperation(methodName);
        AIServiceStat stat = new AIServiceStat(operation, templatePath, lineNo);
        stat.setAiserviceRequestId(AiUtils.generateAIServiceId());
        stat.setStarted();

        // Extract user message from invocation parameters
        List<Object> argsList = event.invocationContext().methodArguments();
        if (argsList != null && !argsList.isEmpty()) {
            Object[] args = argsList.toArray();
            String userMessage = extractUserMessage(args);

            if (userMessage != null &&
                Configuration.INSTANCE.getMonitorSettings().getAdvancedMonitoring().isAiPersistInputOutput()) {
                stat.setUserMessage(userMessage);
            }
        }

        rmd.setHasAIServices(true);

        // Mark as active so the completed/error listeners can complete and commit the stat to RMD.
        rmd.setActiveAIServiceStat(stat);
    }

    private String extractUserMessage(Object[] args) {
        if (args == null || args.length == 0) {
            return null;
        }
        // AI Service methods typically have user message as first parameter
        Object firstArg = args[0];
        if (firstArg == null) {
            return null;
        } else if (firstArg instanceof String) {
            return (String) firstArg;
        } else if (firstArg instanceof UserMessage) {
            return AiUtils.extractRawUserMessageText((UserMessage) firstArg);
        } else {
            // For complex types, convert to string representation
            return firstArg.toString();
        }
    }
}
