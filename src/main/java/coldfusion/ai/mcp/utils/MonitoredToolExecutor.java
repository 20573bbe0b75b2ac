package coldfusion.ai.mcp.utils;

import coldfusion.ai.AiUtils;
import coldfusion.ai.monitor.ActiveAIServiceStatHolder;
import coldfusion.log.CFLogs;
import coldfusion.monitor.ai.AIServiceStat;
import coldfusion.monitor.ai.MCPClientCallStat;
import coldfusion.monitor.ai.ToolExecutionStat;
import coldfusion.monitor.util.RequestMonitorData;

import dev.langchain4j.agent.tool.ToolExecutionRequest;
import dev.langchain4j.service.tool.ToolExecutor;

/**
 * A ToolExecutor wrapper that adds AI monitoring capabilities.
 * Used for both CFC tools (local) and MCP tools (external).
 *
 * For CFC tools:
 * - Creates ToolExecutionStat and adds to AIServiceStat
 *
 * For MCP tools:
 * - Creates MCPClientCallStat and adds it to the current RequestMonitorData
 */
public class MonitoredToolExecutor implements ToolExecutor {

    private final ToolExecutor delegate;
    private final String toolName;
    private final String toolDescription;
    private final ToolType toolType;

    // MCP-specific fields (only used for MCP tools)
    private final String mcpServerName;
    private final String mcpServerUrl;
    private final String connectionType;
    private final String mcpOperation; // "tool_call" or "resource_read"

    public enum ToolType {
        CFC_TOOL,
        MCP_TOOL
    }

    /**
     * Create a monitored executor for a CFC tool.
     */
    public static MonitoredToolExecutor forCfcTool(ToolExecutor delegate, String toolName, String toolDescription) {
        return new MonitoredToolExecutor(delegate, toolName, toolDescription, ToolType.CFC_TOOL, null, null, null, null);
    }

    /**
     * Create a monitored executor for an MCP tool.
     */
    public static MonitoredToolExecutor forMcpTool(ToolExecutor delegate, String toolName, String toolDescription,
                                                    String mcpServerName, String mcpServerUrl, String connectionType) {
        return new MonitoredToolExecutor(delegate, toolName, toolDescription, ToolType.MCP_TOOL,
                mcpServerName, mcpServerUrl, connectionType, "tool_call");
    }

    /**
     * Create a monitored executor for an MCP resource access.
     */
    public static MonitoredToolExecutor forMcpResource(ToolExecutor delegate, String resourceName, String resourceDescription,
                                                       String mcpServerName, String mcpServerUrl, String connectionType) {
        return new MonitoredToolExecutor(delegate, resourceName, resourceDescription, ToolType.MCP_TOOL,
                mcpServerName, mcpServerUrl, connectionType, "resource_read");
    }

    private MonitoredToolExecutor(ToolExecutor delegate, String toolName, String toolDescription, ToolType toolType,
                                  String mcpServerName, String mcpServerUrl, String connectionType, String mcpOperation) {
        this.delegate = delegate;
        this.toolName = toolName;
        this.toolDescription = toolDescription;
        this.toolType = toolType;
        this.mcpServerName = mcpServerName;
        this.mcpServerUrl = mcpServerUrl;
        this.connectionType = connectionType;
        this.mcpOperation = mcpOperation;
    }

    @Override
    public String execute(ToolExecutionRequest request, Object memoryId) {
        boolean monitoringEnabled = AiUtils.isMonitoringEnabled();
        RequestMonitorData rmd = null;
        AIServiceStat activeAIServiceStat = null;
        ToolExecutionStat toolStat = null;
        MCPClientCallStat mcpStat = null;
        long startTime = 0;

        if (monitoringEnabled) {
            rmd = RequestMonitorData.getCurrent();
            if (rmd != null) {
                activeAIServiceStat = ActiveAIServiceStatHolder.resolve(rmd);
            }

            startTime = System.currentTimeMillis();

            // Create appropriate stat object based on tool type
            if (toolType == ToolType.CFC_TOOL) {
                toolStat = createToolExecutionStat(request, startTime);
            } else if (toolType == ToolType.MCP_TOOL) {
                // For MCP tools/resources, create MCPClientCallStat
                mcpStat = createMCPClientCallStat(request, activeAIServiceStat);
            }
        }

        String result = null;
        String errorMessage = null;
        boolean isError = false;

        try {
            result = delegate.execute(request, memoryId);
        } catch (Exception e) {
            isError = true;
            errorMessage = e.getMessage();
            CFLogs.SERVER_LOG.error("MonitoredToolExecutor: Tool '" + toolName + "' execution failed", e);
            throw e;
        } finally {
            if (monitoringEnabled) {
                long endTime = System.currentTimeMillis();
                long duration = endTime - startTime;

                // Complete the tool stat (for CFC tools added to AIServiceStat)
                if (toolStat != null) {
                    completeToolExecutionStat(toolStat, result, endTime, duration, isError, errorMessage);
                    if (activeAIServiceStat != null) {
                        activeAIServiceStat.addToolExecution(toolStat);
                        CFLogs.SERVER_LOG.debug("MonitoredToolExecutor: Added tool '" + toolName +
                            "' to AIServiceStat (type: " + toolType + ", duration: " + duration + "ms)");
                    }
                }

                // Complete the MCP stat (for MCP tools added to RequestMonitorData)
                if (toolType == ToolType.MCP_TOOL && mcpStat != null && rmd != null) {
                    completeMCPClientCallStat(mcpStat, result, isError, errorMessage);
                    rmd.getMCPClientCallStatList().add(mcpStat);
                    CFLogs.SERVER_LOG.debug("MonitoredToolExecutor: Added MCPClientCallStat for tool '" + toolName +
                        "' (server: " + mcpServerName + ")");
                }
            }
        }

        return result;
    }

    /**
     * Create a new ToolExecutionStat for a CFC tool execution.
     */
    private ToolExecutionStat createToolExecutionStat(ToolExecutionRequest request, long startTime) {
        String arguments = request.arguments() != null ? request.arguments() : "";

        ToolExecutionStat stat = new ToolExecutionStat(toolName, arguments);
        stat.setCallId(AiUtils.generateToolExecutionId());
        stat.setToolDescription(toolDescription);
        stat.setStartTime(startTime);
        stat.setStatus("executing");

        return stat;
    }

    /**
     * Complete the ToolExecutionStat with execution result.
     */
    private void completeToolExecutionStat(ToolExecutionStat stat, String result,
                                           long endTime, long duration,
                                           boolean isError, String errorMessage) {
        stat.setEndTime(endTime);
        stat.setDurationMs(duration);

        if (isError) {
            stat.setStatus("error");
            stat.setError(errorMessage);
        } else {
            stat.setStatus("success");
            if (AiUtils.shouldPersistInputOutput()) {
                stat.setResult(result);
            }
        }
    }

    // =========================================================================
    // MCP CLIENT CALL STAT CREATION (for MCP tools/resources)
    // Uses MCPClientCallStat for monitoring MCP server interactions
    // =========================================================================

    /**
     * Create an MCPClientCallStat for an MCP tool or resource access.
     */
    private MCPClientCallStat createMCPClientCallStat(ToolExecutionRequest request, AIServiceStat activeAIServiceStat) {
        MCPClientCallStat stat = new MCPClientCallStat();

        // Basic identification
        stat.setCallId(AiUtils.generateMCPClientCallId());
        stat.setToolName(toolName);

        // MCP Server information
        stat.setMcpServerName(mcpServerName);
        stat.setMcpServerUrl(mcpServerUrl);
        stat.setConnectionType(connectionType);
        stat.setOperation(mcpOperation != null ? mcpOperation : "tool_call");
        stat.setInitiatedByLlm(true); // This is always initiated by the LLM

        // Timing
        stat.setStarted();

        // Link to parent AIService request
        if (activeAIServiceStat != null) {
            stat.setAiserviceRequestId(activeAIServiceStat.getAiserviceRequestId());
        }

        // Arguments (if configured to persist)
        if (AiUtils.shouldPersistInputOutput()) {
            stat.setArguments(request.arguments() != null ? request.arguments() : "");
        }

        stat.setStatus("executing");
        return stat;
    }

    /**
     * Complete the MCPClientCallStat with execution result.
     */
    private void completeMCPClientCallStat(MCPClientCallStat stat, String result, boolean isError, String errorMessage) {
        stat.setCompleted();

        if (isError) {
            stat.setStatus("error");
            stat.setError(errorMessage);
        } else {
            stat.setStatus("success");
            if (AiUtils.shouldPersistInputOutput()) {
                stat.setResult(result);
            }
        }
    }
}
