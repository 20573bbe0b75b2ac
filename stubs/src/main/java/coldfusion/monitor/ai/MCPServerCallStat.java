/* Stand-in for the ColdFusion server: monitoring record of one call served by an MCP server. */
package coldfusion.monitor.ai;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class MCPServerCallStat extends TimedStat {
    private String callId;
    private String serverName;
    private String operation;
    private String toolName;
    private String serverEndpoint;
    private String clientIp;
    private String arguments;
    private String result;
    private String status;
    private String error;
    private String errorCode;
}
