package coldfusion.ai.llm.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Configuration POJO for chat memory settings.
 *
 * <p>Contains the following supported configuration parameters
 *
 * <ul>
 *   <li><b>TYPE:</b> Type of chat memory</li>
 *   <li><b>MAXMESSAGES:</b> Maximum number of messages to retain</li>
 *   <li><b>PERUSER:</b> Whether chat memory is per user</li>
 *   <li><b>PERSISTENTSTORE:</b> Persistent store for chat memory</li>
 *   <li><b>MAXTOKENS:</b> Maximum number of tokens to retain</li>
 * </ul>
 *
 * <p>This class is used to encapsulate the configuration options for chat memory functionality.
 * It leverages Lombok for automatic generation of getter, setter, and toString methods.
 *
 * <p>Example usage:
 * <pre>
 * ChatMemoryConfig config = new ChatMemoryConfig();
 * config.setType("MessageWindowChatMemory");
 * config.setMaxMessages(20);
 * config.setPerUser(true);
 * </pre>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
@NoArgsConstructor
@ToString
public class ChatMemoryConfig {

    @JsonProperty("TYPE")
    private String type;

    @JsonProperty("MAXMESSAGES")
    private Integer maxMessages;

    @JsonProperty("PERUSER")
    private Boolean perUser;

    @JsonProperty("PERSISTENTSTORE")
    private String persistentStore;

    @JsonProperty("MAXTOKENS")
    private Integer maxTokens;
}
