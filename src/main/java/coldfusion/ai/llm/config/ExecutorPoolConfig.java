/*
 * Holds the executor pool size read from the JSON key SIZE; unknown keys are ignored, and an
 * absent SIZE leaves the int at zero.
 */
package coldfusion.ai.llm.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExecutorPoolConfig {

    @JsonProperty("SIZE")
    private int size;
}
