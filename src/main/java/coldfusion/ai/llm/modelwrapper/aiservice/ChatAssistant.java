/*
 * Declares the chat calls a LangChain4j AI service proxy answers, either blocking with a
 * ChatResponse or streaming with a TokenStream, with or without a per-call system message.
 */
package coldfusion.ai.llm.modelwrapper.aiservice;

import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.model.chat.request.ChatRequest;
import dev.langchain4j.model.chat.response.ChatResponse;
import dev.langchain4j.service.SystemMessage;
import dev.langchain4j.service.TokenStream;
import dev.langchain4j.service.V;

public interface ChatAssistant {

    ChatResponse chat(@dev.langchain4j.service.UserMessage UserMessage userMessage);

    @SystemMessage("{{systemMessage}}")
    ChatResponse chat(@dev.langchain4j.service.UserMessage UserMessage userMessage, @V("systemMessage") String systemMessage);

    ChatResponse chat(ChatRequest chatRequest);

    TokenStream chatStreaming(@dev.langchain4j.service.UserMessage UserMessage userMessage);

    @SystemMessage("{{systemMessage}}")
    TokenStream chatStreaming(@dev.langchain4j.service.UserMessage UserMessage userMessage, @V("systemMessage") String systemMessage);
}
