/*
 * Converts langchain4j chat messages into a flat, Java-serializable bean and back, so conversation
 * memory can be stored. The converting constructor checks the concrete message class, records a
 * string type tag, and copies text, name, tool ids and the AI message's tool calls into plain
 * fields. toChatMessage switches on that tag to rebuild the matching message type. The nested
 * request class holds each tool call as three strings. Getters and setters let bean-style
 * serializers fill an instance made with the no-arg constructor.
 */
package coldfusion.ai.llm.memory;

import dev.langchain4j.agent.tool.ToolExecutionRequest;
import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.Content;
import dev.langchain4j.data.message.SystemMessage;
import dev.langchain4j.data.message.TextContent;
import dev.langchain4j.data.message.ToolExecutionResultMessage;
import dev.langchain4j.data.message.UserMessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Simple POJO wrapper for chat messages that need serialization.
 */
public class SerializableChatMessage implements Serializable {

    /**
     * Kept fixed so that stored instances still deserialize after compatible changes to the class;
     * an incompatible field change needs a new value.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Holds "USER", "AI", "SYSTEM", "TOOL_EXECUTION_RESULT" or "UNKNOWN"; toChatMessage rebuilds a
     * null or unrecognised tag as a user message.
     */
    private String type;
    private String text;
    private String name;
    /**
     * Copied from the same text as the text field, but toChatMessage reads this field, not text,
     * when rebuilding a tool result.
     */
    private String toolExecutionResultText;
    /** For TOOL_EXECUTION_RESULT: id of the request that produced this result. */
    private String toolExecutionRequestId;
    /** For AI messages that triggered tool calls: list of (id, name, arguments) for persistence. */
    private List<SerializableToolExecutionRequest> toolExecutionRequests;

    public SerializableChatMessage() {
    }

    /**
     * A null message matches no instanceof test, so it takes the final branch and gets type
     * "UNKNOWN" with text "".
     */
    public SerializableChatMessage(ChatMessage message) {
        if (message instanceof UserMessage) {
            UserMessage userMessage = (UserMessage) message;
            this.type = "USER";
            // Multi-part user content is flattened to its text parts, so images or other non-text
            // parts are not kept.
            this.text = userText(userMessage);
            this.name = userMessage.name();
        } else if (message instanceof AiMessage) {
            AiMessage aiMessage = (AiMessage) message;
            this.type = "AI";
            this.text = aiMessage.text();
            List<ToolExecutionRequest> requests = aiMessage.toolExecutionRequests();
            // The list is only created when there are requests, so both a null list and an empty
            // list are stored as null.
            if (requests != null && !requests.isEmpty()) {
                this.toolExecutionRequests = new ArrayList<>();
                for (ToolExecutionRequest req : requests) {
                    this.toolExecutionRequests.add(new SerializableToolExecutionRequest(
                            req.id(), req.name(), argumentsToStoredString(req.arguments())));
                }
            }
        } else if (message instanceof SystemMessage) {
            SystemMessage systemMessage = (SystemMessage) message;
            this.type = "SYSTEM";
            this.text = systemMessage.text();
        } else if (message instanceof ToolExecutionResultMessage) {
            ToolExecutionResultMessage toolMessage = (ToolExecutionResultMessage) message;
            this.type = "TOOL_EXECUTION_RESULT";
            this.text = toolMessage.text();
            this.name = toolMessage.toolName();
            this.toolExecutionRequestId = toolMessage.id();
            this.toolExecutionResultText = toolMessage.text();
        } else {
            this.type = "UNKNOWN";
            this.text = extractText(message);
        }
    }

    private String extractText(ChatMessage message) {
        if (message instanceof UserMessage) return ((UserMessage) message).singleText();
        if (message instanceof AiMessage) return ((AiMessage) message).text();
        if (message instanceof SystemMessage) return ((SystemMessage) message).text();
        if (message instanceof ToolExecutionResultMessage) return ((ToolExecutionResultMessage) message).text();
        return "";
    }

    public ChatMessage toChatMessage() {
        // Null or whitespace-only text becomes "[empty]"; for example "  " is stored back as
        // "[empty]", while non-blank text is kept untrimmed.
        String safeText = (this.text != null && !this.text.trim().isEmpty()) ? this.text : "[empty]";
        String typeKey = this.type != null ? this.type : "UNKNOWN";
        return switch (typeKey) {
            // The user name is set only when one was stored; otherwise the message is rebuilt
            // without a name.
            case "USER" -> this.name != null ? UserMessage.from(this.name, safeText) : UserMessage.from(safeText);
            case "AI" -> toAiMessage(safeText);
            case "SYSTEM" -> SystemMessage.from(safeText);
            // The request id is passed through even if null, and a missing tool name becomes "".
            // Blank result text gets the same "[empty]" substitution as the text field.
            case "TOOL_EXECUTION_RESULT" -> ToolExecutionResultMessage.from(
                    this.toolExecutionRequestId,
                    this.name != null ? this.name : "",
                    (this.toolExecutionResultText != null && !this.toolExecutionResultText.trim().isEmpty())
                            ? this.toolExecutionResultText : "[empty]");
            // Covers "UNKNOWN" and any tag written through setType that is not listed above.
            default -> UserMessage.from(safeText);
        };
    }

    // Getters and setters for POJO properties
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getToolExecutionResultText() {
        return toolExecutionResultText;
    }

    public void setToolExecutionResultText(String toolExecutionResultText) {
        this.toolExecutionResultText = toolExecutionResultText;
    }

    public String getToolExecutionRequestId() {
        return toolExecutionRequestId;
    }

    public void setToolExecutionRequestId(String toolExecutionRequestId) {
        this.toolExecutionRequestId = toolExecutionRequestId;
    }

    public List<SerializableToolExecutionRequest> getToolExecutionRequests() {
        return toolExecutionRequests;
    }

    public void setToolExecutionRequests(List<SerializableToolExecutionRequest> toolExecutionRequests) {
        this.toolExecutionRequests = toolExecutionRequests;
    }

    /**
     * Each stored tool call is rebuilt with null id, name or arguments replaced by "". The call
     * list is attached only when it is non-empty, so a persisted AI message without tool calls
     * comes back as plain text.
     */
    private AiMessage toAiMessage(String safeText) {
        if (toolExecutionRequests != null && !toolExecutionRequests.isEmpty()) {
            List<ToolExecutionRequest> requests = new ArrayList<>();
            for (SerializableToolExecutionRequest ser : toolExecutionRequests) {
                requests.add(ToolExecutionRequest.builder()
                        .id(ser.getId() != null ? ser.getId() : "")
                        .name(ser.getName() != null ? ser.getName() : "")
                        .arguments(ser.getArguments() != null ? ser.getArguments() : "")
                        .build());
            }
            return AiMessage.from(safeText, requests);
        }
        return AiMessage.from(safeText);
    }

    private static String userText(UserMessage userMessage) {
        // Several text parts are joined with newlines. For example, parts "a", an image and "b"
        // give "a\nb". A message with no text parts gives "".
        if (userMessage.hasSingleText()) return userMessage.singleText();
        StringBuilder sb = new StringBuilder();
        for (Content content : userMessage.contents()) {
            if (content instanceof TextContent) {
                if (sb.length() > 0) sb.append("\n");
                sb.append(((TextContent) content).text());
            }
        }
        return sb.toString();
    }

    /**
     * Null becomes "", a String is kept as is, and any other object is stored as its toString
     * form.
     */
    private static String argumentsToStoredString(Object arguments) {
        if (arguments == null) return "";
        if (arguments instanceof String) return (String) arguments;
        return String.valueOf(arguments);
    }

    /** Persisted form of one tool execution request (from AI message). */
    public static class SerializableToolExecutionRequest implements Serializable {
        private static final long serialVersionUID = 1L;
        private String id;
        private String name;
        private String arguments;

        public SerializableToolExecutionRequest() {}

        /**
         * Values are stored as given, nulls included; nulls only become "" when toAiMessage
         * rebuilds the request.
         */
        public SerializableToolExecutionRequest(String id, String name, String arguments) {
            this.id = id;
            this.name = name;
            this.arguments = arguments;
        }

        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public String getArguments() { return arguments; }
        public void setArguments(String arguments) { this.arguments = arguments; }
    }
}
