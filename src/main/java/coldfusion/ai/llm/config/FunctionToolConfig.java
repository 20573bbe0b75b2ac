/*
 * Binds a JSON tool definition to Java, with MCP client wrappers under MCPCLIENT, a CFC path under
 * CFC, and per-method descriptions under METHODS, while ignoring any unrecognised keys.
 */
package coldfusion.ai.llm.config;

import coldfusion.ai.mcp.client.McpClientWrapper;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class FunctionToolConfig {

    @JsonProperty("MCPCLIENT")
    private List<McpClientWrapper> mcpClientWrapperList;

    @JsonProperty("CFC")
    private String cfcPath;

    @JsonProperty("METHODS")
    private List<MethodInfoConfig> methodInfoList;
}
