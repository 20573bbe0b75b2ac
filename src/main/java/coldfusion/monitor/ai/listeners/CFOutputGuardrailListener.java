package coldfusion.monitor.ai.listeners;

import coldfusion.ai.AiUtils;
import coldfusion.ai.monitor.ActiveAIServiceStatHolder;
import coldfusion.monitor.Configuration;
import coldfusion.monitor.ai.AIServiceStat;
import coldfusion.monitor.ai.GuardrailStat;
import coldfusion.monitor.util.RequestMonitorData;

import dev.langchain4j.guardrail.GuardrailResult;
import dev.langchain4j.guardrail.OutputGuardrailResult;
import dev.langchain4j.observability.api.event.OutputGuardrailExecutedEvent;
import dev.langchain4j.observability.api.listener.OutputGuardrailExecutedListener;

/**
 * Output Guardrail Listener for ColdFusion Monitor
 * 
 * This SPI listener captures output guardrail execution events via LangChain4j's
 * Observability SPI. Guardrails validate LLM responses before they are returned
 * to the user.
 * 
 * GuardrailStat objects are added to the current AIServiceStat in ActiveAIServiceStatHolder.
 * If no active AIServiceStat exists, the event is ignored.
 * 
 */
public class CFOutputGuardrailListener implements OutputGuardrailExecutedListener {
    
    @Override
    public void onEvent(OutputGuardrailExecutedEvent event) {
        if(!Configuration.INSTANCE.getMonitorSettings().getAdvancedMonitoring().isAiMetrics()){
            return;
        }

        RequestMonitorData rmd = RequestMonitorData.getCurrent();

        if (rmd == null || !rmd.doMonitor()) {
            return;
        }

        AIServiceStat aiServiceStat = ActiveAIServiceStatHolder.resolve(rmd);
        if (aiServiceStat == null) {
            return;
        }

        String guardrailName = event.guardrailClass().getSimpleName();

        GuardrailStat stat = new GuardrailStat(guardrailName, "output");
        stat.setGuardrailId(AiUtils.generateGuardrailId());

        AiUtils.applyGuardrailTiming(event.duration(), event.invocationContext().timestamp().toEpochMilli(), stat);

        OutputGuardrailResult result = event.result();
        boolean passed = result != null && result.isSuccess();
        stat.setPassed(passed);
        if (!passed && result != null && !result.failures().isEmpty()) {
            String failureReason = result.failures().stream()
                    .findFirst()
                    .map(GuardrailResult.Failure::message)
                    .orElse("Unknown failure");
            stat.setFailureReason(failureReason);
        }

        aiServiceStat.addGuardrail(stat);
    }
}
