/*
 * Maps one JSON pair of METHOD name and DESCRIPTION text onto a bean, skipping unknown keys;
 * FunctionToolConfig holds a list of these under METHODS.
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
public class MethodInfoConfig {

    @JsonProperty("METHOD")
    private String method;

    @JsonProperty("DESCRIPTION")
    private String description;
}
