package coldfusion.monitor.ai.listeners;

import coldfusion.ai.AiUtils;
import coldfusion.ai.monitor.ActiveAIServiceStatHolder;
import coldfusion.monitor.Configuration;
import coldfusion.monitor.ai.AIServiceStat;
import coldfusion.monitor.ai.GuardrailStat;
import coldfusion.monitor.util.RequestMonitorData;

import dev.langchain4j.guardrail.GuardrailResult;
import dev.langchain4j.guardrail.InputGuardrailResult;
import dev.langchain4j.observability.api.event.InputGuardrailExecutedEvent;
import dev.langchain4j.observability.api.listener.InputGuardrailExecutedListener;

/**
 * Input Guardrail Listener for ColdFusion Monitor
 * 
 * This SPI listener captures input guardrail execution events via LangChain4j's
 * Observability SPI. Guardrails validate user inputs before they reach the LLM.
 * 
 * GuardrailStat objects are added to the current AIServiceStat in ActiveAIServiceStatHolder.
 * If no active AIServiceStat exists, the event is ignored.
 * 
 */
public class CFInputGuardrailListener implements InputGuardrailExecutedListener {
    
    @Override
    public void onEvent(InputGuardrailExecutedEvent event) {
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

        GuardrailStat stat = new GuardrailStat(guardrailName, "input");
        stat.setGuardrailId(AiUtils.generateGuardrailId());

        AiUtils.applyGuardrailTiming(event.duration(), event.invocationContext().timestamp().toEpochMilli(), stat);

        InputGuardrailResult result = event.result();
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
