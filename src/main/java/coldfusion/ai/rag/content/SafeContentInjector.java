package coldfusion.ai.rag.content;

import coldfusion.ai.rag.exception.ContentInjectionException;
import coldfusion.ai.rag.logging.RAGLogger;
import coldfusion.ai.rag.monitor.PhaseTracker;
import coldfusion.ai.rag.monitor.RAGMonitoringContext;
import coldfusion.security.PromptInjectionDetector;

import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.rag.content.Content;
import dev.langchain4j.rag.content.injector.ContentInjector;

import java.util.List;

/**
 * SafeContentInjector - Security-aware decorator for ContentInjector implementations
 *
 * Provides monitoring and security checks for the content injection phase,
 * where retrieved documents are merged into the LLM prompt.
 *
 * <p>This injector:</p>
 * <ul>
 *   <li>Calls the real injector within a try-catch block</li>
 *   <li>Validates the input message (non-null UserMessage, warns on empty text)</li>
 *   <li>Validates prompt after injection (size limits to prevent memory issues)</li>
 *   <li>Logs injection operations with query and content details</li>
 *   <li>Detects suspicious content patterns in injected prompt</li>
 *   <li>Monitors injection performance and prompt size</li>
 *   <li>Provides clear error messages for debugging</li>
 * </ul>
 *
 * <p>Security considerations:</p>
 * <ul>
 *   <li>Logs prompt size to detect potential memory exhaustion</li>
 *   <li>Warns on suspicious patterns in the final prompt</li>
 *   <li>Validates that user query is still present in output</li>
 * </ul>
 *
 */
public class SafeContentInjector implements ContentInjector {

    private static final String COMPONENT = "SafeContentInjector";

    /**
     * Maximum reasonable prompt size (characters)
     * Beyond this, memory issues and excessive LLM costs are likely
     */
    private static final int MAX_PROMPT_LENGTH = 500_000;

    /**
     * Warning threshold for large prompt size
     */
    private static final int WARN_PROMPT_LENGTH = 100_000;

    /**
     * Warning threshold for slow injection (milliseconds)
     */
    private static final long WARN_DURATION_MS = 5000; // 5 seconds

    private final ContentInjector delegate;
    private final PromptInjectionDetector detector;

    /**
     * Creates a new SafeContentInjector wrapping the specified delegate.
     * Uses the default PromptInjectionDetector detection.
     *
     * @param delegate The actual ContentInjector to use (cannot be null)
     */
    public SafeContentInjector(ContentInjector delegate) {
        this(delegate, null);
    }

    /**
     * Creates a new SafeContentInjector wrapping the specified delegate
     * with a custom-configured {@link PromptInjectionDetector}.
     *
     * @param delegate The actual ContentInjector to use (cannot be null)
     * @param detector the detector to use for pattern analysis; if null, falls
     *        back to the default detection
     */
    public SafeContentInjector(ContentInjector delegate, PromptInjectionDetector detector) {
        if (delegate == null) {
            throw new IllegalArgumentException("Delegate ContentInjector cannot be null");
        }

        this.delegate = delegate;
        this.detector = detector;
        RAGLogger.logDebug(COMPONENT, "INIT", "SAFE_INJECTOR_CREATED", delegate.getClass().getSimpleName());
    }

    /**
     * Injects retrieved content into the chat message with comprehensive validation.
     *
     * <p><b>Flow:</b></p>
     * <ol>
     *   <li>Validate input (contents can be null/empty, chatMessage must be UserMessage)</li>
     *   <li>Extract user query from chat message</li>
     *   <li>Log injection operation start with query and content count</li>
     *   <li>Call delegate injector</li>
     *   <li>Validate result (not null, is UserMessage, reasonable size)</li>
     *   <li>Check if user query is still present</li>
     *   <li>Scan for suspicious content patterns</li>
     *   <li>Log success with metrics (duration, prompt size)</li>
     *   <li>Return injected message</li>
     * </ol>
     *
     * @param contents The list of content (document chunks) to inject
     * @param chatMessage The chat message to inject content into
     * @return ChatMessage with injected content
     * @throws ContentInjectionException if injection fails or validation fails
     */
    @Override
    public ChatMessage inject(List<Content> contents, ChatMessage chatMessage) {
        long startTime = System.currentTimeMillis();

        try {
            // Validate input
            if (chatMessage == null) {
                throw new ContentInjectionException("ChatMessage cannot be null for content injection");
            }

            if (!(chatMessage instanceof UserMessage)) {
                throw new ContentInjectionException(
                    "ContentInjector expects UserMessage, got: " + chatMessage.getClass().getName());
            }

            UserMessage userMessage = (UserMessage) chatMessage;
            String originalQuery;

            // Extract user query - must succeed
            try {
                originalQuery = userMessage.singleText();
                if (originalQuery == null || originalQuery.trim().isEmpty()) {
                    RAGLogger.logWarn(COMPONENT, "INJECT", "EMPTY_USER_MESSAGE");
                    originalQuery = "";
                }
            } catch (Exception queryError) {
                throw new ContentInjectionException(
                    "Failed to extract text from ChatMessage: " + queryError.getMessage(), queryError);
            }

            // Validate contents list
            int contentCount = (contents != null && !contents.isEmpty()) ? contents.size() : 0;
            if (contentCount == 0) {
                RAGLogger.logWarn(COMPONENT, "INJECT", "NO_CONTENT_RETRIEVED", originalQuery.length());
            }

            RAGLogger.logDebug(COMPONENT, "INJECT", "INJECTION_START", originalQuery.length(), contentCount);

            // PHASE TRACKING: Content Injection
            PhaseTracker tracker = RAGMonitoringContext.getPhaseTracker();
            try (PhaseTracker.PhaseContext p = PhaseTracker.startPhase(tracker, "content_injection")) {
                p.setInjectorType(this.delegate.getClass().getSimpleName());
                p.setDocCount(contentCount);

                try {
                    // Call the delegate injector
                    ChatMessage result = delegate.inject(contents, chatMessage);

                    // Validate result is not null
                    if (result == null) {
                        throw new ContentInjectionException(
                            "ContentInjector returned null ChatMessage");
                    }

                    // Validate result is UserMessage
                    if (!(result instanceof UserMessage)) {
                        throw new ContentInjectionException(
                            "ContentInjector must return UserMessage, got: " + result.getClass().getName());
                    }

                    UserMessage injectedMessage = (UserMessage) result;
                    String injectedText;

                    // Extract injected text
                    try {
                        injectedText = injectedMessage.singleText();
                    } catch (Exception textError) {
                        throw new ContentInjectionException(
                            "Failed to extract text from injected message: " + textError.getMessage(), textError);
                    }

                    if (injectedText == null) {
                        throw new ContentInjectionException(
                            "ContentInjector returned null text");
                    }

                    int injectedLength = injectedText.length();

                    // Validate prompt size - prevent memory issues
                    if (injectedLength > MAX_PROMPT_LENGTH) {
                        RAGLogger.logError(COMPONENT, "INJECT", "PROMPT_TOO_LARGE", injectedLength, MAX_PROMPT_LENGTH);
                        throw new ContentInjectionException(
                            String.format("Injected prompt too large: %,d chars (max: %,d). " +
                                "This could cause memory issues or excessive LLM costs. " +
                                "Consider using fewer metadataKeys or shorter promptTemplate.",
                                injectedLength, MAX_PROMPT_LENGTH));
                    }

                    // Warn on large prompt
                    if (injectedLength > WARN_PROMPT_LENGTH) {
                        RAGLogger.logWarn(COMPONENT, "INJECT", "PROMPT_LARGE", injectedLength, WARN_PROMPT_LENGTH);
                    }

                    // Validate that the result is longer or equal to original query
                    // (it should always contain at least the user query)
                    if (injectedLength < originalQuery.length()) {
                        RAGLogger.logWarn(COMPONENT, "INJECT", "PROMPT_SHORTER_THAN_QUERY",
                            injectedLength, originalQuery.length());
                    }

                    // SECURITY CHECK: Verify user query is still present in final prompt
                    if (!injectedText.contains(originalQuery) && !originalQuery.isEmpty()) {
                        RAGLogger.logWarn(COMPONENT, "SECURITY", "USER_QUERY_MISSING_FROM_INJECTION");
                    }

                    // SECURITY CHECK: Scan for suspicious patterns in the final prompt
                    detectPromptInjection(injectedText);

                    long duration = System.currentTimeMillis() - startTime;

                    // Performance warning
                    if (duration > WARN_DURATION_MS) {
                        RAGLogger.logWarn(COMPONENT, "PERFORMANCE", "SLOW_INJECTION", duration, WARN_DURATION_MS);
                    }

                    RAGLogger.logInfo(COMPONENT, "INJECT", "INJECTION_COMPLETE", injectedLength, contentCount, duration);

                    return result;

                } catch (ContentInjectionException e) {
                    // Record and re-throw as is
                    p.recordError("ContentInjectionError", e.getMessage());
                    throw e;
                } catch (Exception e) {
                    // Wrap unexpected errors
                    p.recordError("ContentInjectionError", e.getMessage());
                    long duration = System.currentTimeMillis() - startTime;
                    throw new ContentInjectionException(
                        String.format("Content injection failed after %dms. Query: %d chars, Contents: %d items. Error: %s",
                        duration, originalQuery.length(), contentCount, e.getMessage()), e);
                }
            }

        } catch (ContentInjectionException e) {
            // ContentInjectionException passes through without wrapping
            throw e;
        } catch (Exception e) {
            long duration = System.currentTimeMillis() - startTime;
            throw new ContentInjectionException(
                "Unexpected error during content injection after " + duration + "ms: " + e.getMessage(), e);
        }
    }

    /**
     * Detects potential prompt injection attempts in the final injected prompt
     * and logs a warning for each finding.
     *
     * @param prompt The final injected prompt to scan
     */
    private void detectPromptInjection(String prompt) {
        // Prefer the instance-configured detector when given;
        // otherwise use the default detection.
        List<PromptInjectionDetector.Finding> findings =
                detector != null ? detector.analyze(prompt) : PromptInjectionDetector.detect(prompt);
        for (PromptInjectionDetector.Finding finding : findings) {
            RAGLogger.logWarn(COMPONENT, "SECURITY", "SUSPICIOUS_PATTERN_DETECTED", finding.patternName());
        }
    }
}
