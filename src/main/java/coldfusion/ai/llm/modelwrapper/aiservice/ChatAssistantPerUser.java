/*
 * Mirrors the chat calls for a LangChain4j AI service that keeps separate conversation memory per
 * caller: the @MemoryId argument selects which stored history is read and extended on each call.
 */
package coldfusion.ai.llm.modelwrapper.aiservice;

import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.model.chat.response.ChatResponse;
import dev.langchain4j.service.MemoryId;
import dev.langchain4j.service.SystemMessage;
import dev.langchain4j.service.TokenStream;
import dev.langchain4j.service.V;

public interface ChatAssistantPerUser {

    ChatResponse chat(@dev.langchain4j.service.UserMessage UserMessage userMessage, @MemoryId String memoryId);

    @SystemMessage("{{systemMessage}}")
    ChatResponse chat(@dev.langchain4j.service.UserMessage UserMessage userMessage, @V("systemMessage") String systemMessage, @MemoryId String memoryId);

    /**
     * The returned TokenStream produces nothing until handlers are attached and it is started.
     */
    TokenStream chatStreaming(@dev.langchain4j.service.UserMessage UserMessage userMessage, @MemoryId String memoryId);

    @SystemMessage("{{systemMessage}}")
    TokenStream chatStreaming(@dev.langchain4j.service.UserMessage UserMessage userMessage, @V("systemMessage") String systemMessage, @MemoryId String memoryId);
}
