/*
 * Estimates token counts without a tokenizer. Text is measured two ways, by characters and by
 * whitespace-separated words, and the larger estimate wins. A message adds a fixed overhead to the
 * estimates of its text parts, and a message list adds a further reply overhead. The single shared
 * instance holds no state, so any number of callers can use it.
 */
package coldfusion.ai.llm.memory;

import dev.langchain4j.agent.tool.ToolExecutionRequest;
import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.Content;
import dev.langchain4j.data.message.CustomMessage;
import dev.langchain4j.data.message.SystemMessage;
import dev.langchain4j.data.message.TextContent;
import dev.langchain4j.data.message.ToolExecutionResultMessage;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.model.TokenCountEstimator;

/**
 * Provider-independent token count estimator used where no exact tokenizer is
 * available (Ollama, Mistral, Azure OpenAI).
 * <p>
 * Estimates from characters and words: about 4 characters or 0.75 words per
 * token, taking the larger of the two, plus a small per-message overhead for
 * role and formatting tokens.
 */
public final class HeuristicTokenCountEstimator implements TokenCountEstimator {

    private static final HeuristicTokenCountEstimator INSTANCE = new HeuristicTokenCountEstimator();

    private static final double CHARS_PER_TOKEN = 4.0;
    /**
     * Four thirds of a token per word, which is 0.75 words per token.
     */
    private static final double TOKENS_PER_WORD = 4.0 / 3.0;
    /**
     * Added once per message, and again for each tool call request inside an AI message.
     */
    private static final int TOKENS_PER_MESSAGE = 3;
    /**
     * Added once per message list, even an empty one.
     */
    private static final int TOKENS_PER_REPLY = 3;

    private HeuristicTokenCountEstimator() {
    }

    public static HeuristicTokenCountEstimator getInstance() {
        return INSTANCE;
    }

    @Override
    public int estimateTokenCountInText(String text) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        // A word is counted at each switch from whitespace to non-whitespace, so leading spaces
        // and runs of spaces add none.
        int words = 0;
        boolean inWord = false;
        for (int i = 0; i < text.length(); i++) {
            boolean whitespace = Character.isWhitespace(text.charAt(i));
            if (!whitespace && !inWord) {
                words++;
            }
            inWord = !whitespace;
        }
        // Example: "a b c d" has 7 chars, giving ceil(1.75) = 2, and 4 words, giving ceil(5.33) =
        // 6, so 6 is returned; "Hello, world" gives 3 both ways.
        int byChars = (int) Math.ceil(text.length() / CHARS_PER_TOKEN);
        int byWords = (int) Math.ceil(words * TOKENS_PER_WORD);
        return Math.max(byChars, byWords);
    }

    @Override
    public int estimateTokenCountInMessage(ChatMessage message) {
        if (message == null) {
            return 0;
        }
        int tokens = TOKENS_PER_MESSAGE;
        if (message instanceof SystemMessage systemMessage) {
            tokens += estimateTokenCountInText(systemMessage.text());
        } else if (message instanceof UserMessage userMessage) {
            // A missing user name counts 0 through the null check in estimateTokenCountInText.
            // Only TextContent parts are counted, so images and other content add nothing.
            tokens += estimateTokenCountInText(userMessage.name());
            for (Content content : userMessage.contents()) {
                if (content instanceof TextContent textContent) {
                    tokens += estimateTokenCountInText(textContent.text());
                }
            }
        } else if (message instanceof AiMessage aiMessage) {
            tokens += estimateTokenCountInText(aiMessage.text());
            if (aiMessage.hasToolExecutionRequests()) {
                // Each tool call costs the message overhead plus its name and argument text.
                for (ToolExecutionRequest request : aiMessage.toolExecutionRequests()) {
                    tokens += TOKENS_PER_MESSAGE;
                    tokens += estimateTokenCountInText(request.name());
                    tokens += estimateTokenCountInText(request.arguments());
                }
            }
        } else if (message instanceof ToolExecutionResultMessage toolResult) {
            tokens += estimateTokenCountInText(toolResult.toolName());
            tokens += estimateTokenCountInText(toolResult.text());
        } else if (message instanceof CustomMessage customMessage) {
            // The attribute map is estimated through its string form.
            tokens += estimateTokenCountInText(String.valueOf(customMessage.attributes()));
        } else {
            // Any other message type falls back to its toString text.
            tokens += estimateTokenCountInText(message.toString());
        }
        return tokens;
    }

    @Override
    public int estimateTokenCountInMessages(Iterable<ChatMessage> messages) {
        // A null list gives 0, but an empty one gives the 3 reply tokens.
        if (messages == null) {
            return 0;
        }
        int tokens = TOKENS_PER_REPLY;
        for (ChatMessage message : messages) {
            tokens += estimateTokenCountInMessage(message);
        }
        return tokens;
    }
}
