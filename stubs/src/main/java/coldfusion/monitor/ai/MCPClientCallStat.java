/* Stand-in for the ColdFusion server: monitoring record of one call to an MCP server. */
package coldfusion.monitor.ai;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class MCPClientCallStat extends TimedStat {
    private String callId;
    private String aiserviceRequestId;
    private String toolName;
    private String mcpServerName;
    private String mcpServerUrl;
    private String connectionType;
    private String operation;
    private boolean initiatedByLlm;
    private String arguments;
    private String result;
    private String status;
    private String error;
}
