package coldfusion.ai.llm.guardrail;

import coldfusion.ai.AiUtils;
import coldfusion.ai.llm.LLMServiceHelper;
import coldfusion.log.CFLogs;
import coldfusion.util.RB;

import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.guardrail.InputGuardrail;
import dev.langchain4j.guardrail.InputGuardrailResult;

/**
 * A guardrail that validates user input messages using a custom ColdFusion CFC.
 *
 * <p>Uses the <strong>function invocation approach</strong>: the {@code validate()} UDF method
 * is cached during construction and reused for all subsequent validations.
 *
 * @see AbstractCfcGuardrail
 */
public class CfcInputGuardrail extends AbstractCfcGuardrail implements InputGuardrail {

    /**
     * Constructs a new CfcInputGuardrail with the specified CFC path.
     *
     * @param cfcPath Path to the CFC file
     * @throws AIExceptions.GuardrailCfcPathEmptyException if cfcPath is null or empty
     */
    public CfcInputGuardrail(String cfcPath) {
        super(cfcPath);
    }

    @Override
    protected String getGuardrailType() {
        return GuardrailConstants.TYPE_INPUT;
    }

    /**
     * Validates an input user message using the cached ColdFusion CFC validate() method.
     */
    @Override
    public InputGuardrailResult validate(UserMessage userMessage) {
        beginCfcGuardrailValidate();
        try {
            String messageText = AiUtils.extractRawUserMessageText(userMessage);
            Object result = invokeCfcValidate(messageText);
            return parseGuardrailResult(result);
        } catch (Throwable e) {
            CFLogs.SERVER_LOG.error(RB.getString(LLMServiceHelper.class, "guardrailExecutionError", cfcPath) + " " + e.getMessage(), e);
            recordBlockingCfcGuardrailOutcome();
            return failure(RB.getString(LLMServiceHelper.class, "guardrailExecutionError", cfcPath));
        }
    }

    /**
     * Parses the CFC result and converts to LangChain4j InputGuardrailResult.
     */
    private InputGuardrailResult parseGuardrailResult(Object cfcResult) {
        ParsedGuardrailResult parsed = parseCfcStruct(cfcResult);

        if (parsed == null) {
            recordBlockingCfcGuardrailOutcome();
            return failure("Guardrail returned invalid result");
        }

        // Map result to appropriate guardrail action
        switch (parsed.result) {
            case "success":
                // Allow the message through unchanged
                CFLogs.SERVER_LOG.debug(formatLogMessage(GuardrailConstants.LOG_VALIDATION_SUCCESS));
                return success();

            case "successwith":
                // Allow with alternate reprompt message
                if (parsed.repromptMessage != null && !parsed.repromptMessage.trim().isEmpty()) {
                    CFLogs.SERVER_LOG.debug(formatLogMessage(GuardrailConstants.LOG_VALIDATION_SUCCESS_WITH));
                    return successWith(parsed.repromptMessage);
                }
                // If no reprompt message, just allow original
                CFLogs.SERVER_LOG.warn(formatLogMessage(GuardrailConstants.WARN_MISSING_REPROMPT));
                return success();

            case "failure":
                // Block the message
                CFLogs.SERVER_LOG.debug(formatLogMessage(GuardrailConstants.LOG_VALIDATION_FAILED, parsed.message));
                recordBlockingCfcGuardrailOutcome();
                return failure(parsed.message != null ? parsed.message : GuardrailConstants.DEFAULT_VALIDATION_FAILED);

            case "fatal":
                // Block the message with a fatal result
                CFLogs.SERVER_LOG.warn(formatLogMessage(GuardrailConstants.LOG_FATAL_ERROR, parsed.message));
                recordBlockingCfcGuardrailOutcome();
                return fatal(parsed.message != null ? parsed.message : GuardrailConstants.DEFAULT_FATAL_ERROR);

            default:
                CFLogs.SERVER_LOG.error(formatLogMessage(GuardrailConstants.LOG_UNKNOWN_RESULT_TYPE, parsed.result));
                recordBlockingCfcGuardrailOutcome();
                return failure(String.format(GuardrailConstants.ERROR_UNKNOWN_RESULT_TYPE, parsed.result));
        }
    }
}
