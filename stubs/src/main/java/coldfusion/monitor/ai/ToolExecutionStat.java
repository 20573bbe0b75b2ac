/* Stand-in for the ColdFusion server: monitoring record of one tool execution. */
package coldfusion.monitor.ai;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ToolExecutionStat extends TimedStat {
    private final String toolName;
    private final String arguments;
    private String callId;
    private String toolDescription;
    private String result;
    private String status;
    private String error;

    public ToolExecutionStat(String toolName, String arguments) {
        this.toolName = toolName;
        this.arguments = arguments;
    }
}
