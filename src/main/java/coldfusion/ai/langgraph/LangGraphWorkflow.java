package coldfusion.ai.langgraph;

import coldfusion.log.CFLogs;
import coldfusion.runtime.Cast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bsc.langgraph4j.CompiledGraph;
import org.bsc.langgraph4j.GraphInput;
import org.bsc.langgraph4j.NodeOutput;
import org.bsc.langgraph4j.RunnableConfig;
import org.bsc.langgraph4j.state.AgentState;
import org.bsc.langgraph4j.state.StateSnapshot;

/**
 * Wrapper around LangGraph4j CompiledGraph with checkpoint support.
 *
 * Provides a clean interface for workflow execution with:
 * <ul>
 *   <li>Checkpointing</li>
 *   <li>State inspection and modification</li>
 *   <li>Time-travel (resume from checkpoint)</li>
 *   <li>Human-in-the-loop (interrupt/resume)</li>
 * </ul>
 */
public class LangGraphWorkflow {

    private final CompiledGraph<AgentState> compiledGraph;
    private final boolean checkpointEnabled;
    private final boolean interruptConfigured;
    private final Map<String, Object> interruptConfig;  // UI config for each interrupt point

    /**
     * Creates a workflow without checkpointing, interrupts, or interrupt config.
     */
    public LangGraphWorkflow(CompiledGraph<AgentState> compiledGraph) {
        this(compiledGraph, false, false, new HashMap<>());
    }

    /**
     * Creates a workflow with specified checkpoint capability.
     */
    public LangGraphWorkflow(CompiledGraph<AgentState> compiledGraph, boolean checkpointEnabled) {
        this(compiledGraph, checkpointEnabled, false, new HashMap<>());
    }

    /**
     * Creates a workflow with specified checkpoint and interrupt capability.
     */
    public LangGraphWorkflow(CompiledGraph<AgentState> compiledGraph, boolean checkpointEnabled, boolean interruptConfigured) {
        this(compiledGraph, checkpointEnabled, interruptConfigured, new HashMap<>());
    }

    /**
     * Creates a workflow with specified checkpoint, interrupt capability, and interrupt UI config.
     *
     * @param compiledGraph The compiled LangGraph4j graph
     * @param checkpointEnabled Whether checkpointing is enabled
     * @param interruptConfigured Whether interrupts are configured
     * @param interruptConfig UI configuration for each interrupt point
     */
    public LangGraphWorkflow(CompiledGraph<AgentState> compiledGraph, boolean checkpointEnabled,
                            boolean interruptConfigured, Map<String, Object> interruptConfig) {
        this.compiledGraph = compiledGraph;
        this.checkpointEnabled = checkpointEnabled;
        this.interruptConfigured = interruptConfigured;
        this.interruptConfig = interruptConfig != null ? interruptConfig : new HashMap<>();
    }

    /**
     * Checks if checkpointing is enabled for this workflow.
     */
    public boolean isCheckpointEnabled() {
        return checkpointEnabled;
    }

    /**
     * Checks if interrupts are configured for this workflow.
     */
    public boolean isInterruptConfigured() {
        return interruptConfigured;
    }

    /**
     * Executes the workflow with the given initial state.
     *
     * @param initialState The initial state values
     * @return The final state after execution
     */
    public Map<String, Object> execute(Map<String, Object> initialState) {
        return executeInternal(initialState, null, false);
    }

    /**
     * Executes the workflow with options.
     *
     * @param initialState The initial state values
     * @param options Execution options including:
     *                - threadId: Thread ID for checkpoint persistence
     *                - debug: If true, includes execution path metadata in result
     * @return The final state after execution
     */
    public Map<String, Object> execute(Map<String, Object> initialState, Map<String, Object> options) {
        boolean debug = false;
        RunnableConfig runnableConfig = null;

        if (options != null) {
            if (options.containsKey("debug")) {
                debug = Cast._boolean(options.get("debug"));
            }
            // Build RunnableConfig if threadId provided
            if (options.containsKey("threadId")) {
                runnableConfig = buildRunnableConfig(options);
                CFLogs.SERVER_LOG.debug("Using RunnableConfig with threadId: " + options.get("threadId"));
            }
        }
        return executeInternal(initialState, runnableConfig, debug);
    }

    /**
     * Internal execution method.
     */
    private Map<String, Object> executeInternal(Map<String, Object> initialState, RunnableConfig runnableConfig, boolean debug) {
        // Copy into a mutable map; a null initial state becomes an empty one
        Map<String, Object> safeInitialState = initialState != null ? new HashMap<>(initialState) : new HashMap<>();
        List<NodeOutput<AgentState>> outputs = new ArrayList<>();

        try {
            if (runnableConfig != null) {
                compiledGraph.stream(safeInitialState, runnableConfig).forEach(output -> {
                    CFLogs.SERVER_LOG.info("Executed node: " + output.node());
                    outputs.add(output);
                });
            } else {
                compiledGraph.stream(safeInitialState).forEach(output -> {
                    CFLogs.SERVER_LOG.info("Executed node: " + output.node());
                    outputs.add(output);
                });
            }
        } catch (Exception e) {
            throw new LangGraphException.ExecutionError(e.getMessage(), e);
        }

        if (outputs.isEmpty()) {
            throw new LangGraphException.NoOutputError();
        }

        return buildResultFromOutputs(outputs, runnableConfig, debug);
    }

    /**
     * Builds the result map from node outputs.
     */
    private Map<String, Object> buildResultFromOutputs(List<NodeOutput<AgentState>> outputs, RunnableConfig runnableConfig, boolean debug) {
        AgentState finalState = outputs.get(outputs.size() - 1).state();
        Map<String, Object> result = new HashMap<>(finalState.data());

        // Add workflow status (paused, interruptNode, or complete)
        // addWorkflowStatus adds: { "paused": bool, "complete": bool, "interruptNode": string }
        addWorkflowStatus(result, runnableConfig);

        // Add debug metadata if requested
        if (debug) {
            result.put("__executionPath", outputs.stream().map(NodeOutput::node).toList());
            result.put("__iterations", outputs.size());
            result.put("__nodeOutputs", outputs.stream().map(o -> Map.of("node", o.node(), "state", o.state().data())).toList());
        }

        return result;
    }

    /**
     * Gets the UI configuration for an interrupt node.
     *
     * @param nodeName The node name
     * @return UI config map, or empty map if no UI configured
     */
    private Map<String, Object> getInterruptUIConfig(String nodeName) {
        if (interruptConfig.containsKey(nodeName)) {
            Object config = interruptConfig.get(nodeName);
            if (config instanceof Map) {
                return (Map<String, Object>) config;
            }
        }
        return new HashMap<>();
    }

    /**
     * Adds workflow status (paused/complete) to result.
     * Derives paused, complete, and interruptNode from a single getState() call.
     *
     * UI config is populated for interrupt nodes if one is configured.
     *
     * @param result The result map to update
     * @param runnableConfig The runnable config (can be null for non-checkpoint executions)
     */
    private void addWorkflowStatus(Map<String, Object> result, RunnableConfig runnableConfig) {
        boolean isPaused = false;
        String interruptNode = null;
        boolean isComplete = false;

        // Check if we have a runnable config and interrupts configured
        if (runnableConfig != null && interruptConfigured) {
            try {
                StateSnapshot<AgentState> snapshot = compiledGraph.getState(runnableConfig);
                String nextNode = snapshot.next();
                CFLogs.SERVER_LOG.info("Checking workflow status: nextNode=" + nextNode);

                // LangGraph4j uses "__END__" as the terminal marker
                if (nextNode != null && !nextNode.isEmpty() &&
                    !nextNode.equalsIgnoreCase("__end__") && !nextNode.equalsIgnoreCase("END")) {
                    // Workflow is paused at an interrupt point
                    isPaused = true;
                    interruptNode = nextNode;

                    // Check if UI is configured for this interrupt node
                    Map<String, Object> uiConfig = getInterruptUIConfig(nextNode);
                    if (!uiConfig.isEmpty()) {
                        CFLogs.SERVER_LOG.info("Workflow paused at interrupt with UI: " + interruptNode);
                    } else {
                        CFLogs.SERVER_LOG.info("Workflow paused at interrupt (no UI config): " + interruptNode);
                    }
                } else {
                    // Workflow has reached END - it is complete
                    isComplete = true;
                    CFLogs.SERVER_LOG.info("Workflow complete (nextNode: " + nextNode + ")");
                }
            } catch (Exception e) {
                // If we can't check interrupt state, assume complete
                // (fail-safe: avoid reporting "paused" when checkpoint retrieval failed)
                CFLogs.SERVER_LOG.debug("Could not check interrupt state: " + e.getMessage());
                isComplete = true;
            }
        } else {
            // No thread config or no interrupts - workflow is always complete after execution
            isComplete = true;
        }

        // paused and complete are derived from the same getState() call
        // They should always be mutually exclusive
        result.put("paused", isPaused);
        result.put("complete", isComplete);

        if (isPaused) {
            result.put("interruptNode", interruptNode);
            // Include UI config for the interrupt node
            Map<String, Object> uiConfig = getInterruptUIConfig(interruptNode);
            if (!uiConfig.isEmpty()) {
                result.put("ui", uiConfig);
            }
        } else {
            // Include empty UI config for complete workflows
            result.put("ui", Map.of("actions", new ArrayList<>()));
        }
    }

    /**
     * Gets the underlying compiled graph.
     */
    CompiledGraph<AgentState> getCompiledGraph() {
        return compiledGraph;
    }

    // ==================== Checkpoint and State Management ====================

    /**
     * Gets the current state of a thread from the checkpoint.
     * Requires checkpoint saver to be configured.
     *
     * @param options Options map containing:
     *                - threadId (required): The thread identifier
     *                - checkpointId (optional): Specific checkpoint to retrieve
     * @return Map containing state, next nodes, and config
     */
    public Map<String, Object> getState(Map<String, Object> options) {
        if (options == null || !options.containsKey("threadId")) {
            throw new LangGraphException.ThreadIdRequired();
        }

        String threadId = options.get("threadId").toString();
        RunnableConfig config = buildRunnableConfig(options);

        try {
            StateSnapshot<AgentState> snapshot = compiledGraph.getState(config);

            // Build result map (can't use Map.of() with nulls)
            Map<String, Object> result = new HashMap<>();
            result.put("state", snapshot.state().data());
            result.put("next", snapshot.next());
            result.put("config", Map.of("threadId", threadId, "checkpointId", snapshot.config().checkPointId().orElse("")));
            snapshot.config().checkPointId().ifPresent(cpId -> result.put("checkpointId", cpId));

            CFLogs.SERVER_LOG.debug("Retrieved state for thread: " + threadId + ", next nodes: " + snapshot.next());
            return result;
        } catch (Exception e) {
            throw new LangGraphException.CheckpointRestoreError(threadId, e.getMessage(), e);
        }
    }

    /**
     * Gets the state history for a thread.
     * Requires checkpoint saver to be configured.
     *
     * @param options Options map containing:
     *                - threadId (required): The thread identifier
     * @return List of state snapshots
     */
    public List<Map<String, Object>> getStateHistory(Map<String, Object> options) {
        if (options == null || !options.containsKey("threadId")) {
            throw new LangGraphException.ThreadIdRequired();
        }

        String threadId = options.get("threadId").toString();
        RunnableConfig config = buildRunnableConfig(options);

        try {
            List<Map<String, Object>> history = new ArrayList<>();

            for (StateSnapshot<AgentState> snapshot : compiledGraph.getStateHistory(config)) {
                Map<String, Object> entry = new HashMap<>();
                snapshot.config().checkPointId().ifPresent(cpId -> entry.put("checkpointId", cpId));
                // Use empty string instead of null for nextNode
                String nextNode = snapshot.next() != null ? snapshot.next() : "";
                entry.put("nextNode", nextNode);
                entry.put("state", snapshot.state().data());
                entry.put("threadId", threadId);
                history.add(entry);
            }

            CFLogs.SERVER_LOG.debug("Retrieved state history for thread: " + threadId + ", checkpoints: " + history.size());
            return history;
        } catch (Exception e) {
            throw new LangGraphException.CheckpointRestoreError(threadId, "Failed to get state history: " + e.getMessage(), e);
        }
    }

    /**
     * Updates the state of a thread at the latest checkpoint (or specific checkpoint for time-travel).
     * Used for human-in-the-loop state modifications before resume.
     *
     * Note: To target a specific checkpoint, include "checkpointId" in options.
     *
     * @param options Options map containing:
     *                - threadId (required): The thread identifier
     *                - checkpointId (optional): Specific checkpoint to update (for time-travel)
     * @param updates The updates to apply
     * @return Map containing the updated checkpoint config
     */
    public Map<String, Object> updateState(Map<String, Object> options, Map<String, Object> updates) {
        return updateState(options, updates, null);
    }

    /**
     * Updates the state of a thread and optionally specifies the node that "produced" the update.
     *
     * @param options Options map containing:
     *                - threadId (required): The thread identifier
     *                - checkpointId (optional): Specific checkpoint to update (for time-travel)
     * @param updates The updates to apply
     * @param asNode The node to mark as having produced this update
     * @return Map containing the updated checkpoint config
     */
    public Map<String, Object> updateState(Map<String, Object> options, Map<String, Object> updates, String asNode) {
        if (options == null || !options.containsKey("threadId")) {
            throw new LangGraphException.ThreadIdRequired();
        }

        String threadId = options.get("threadId").toString();
        RunnableConfig config = buildRunnableConfig(options);

        // Log time-travel if checkpointId specified
        if (options.containsKey("checkpointId")) {
            CFLogs.SERVER_LOG.info("Time-travel: targeting checkpoint " + options.get("checkpointId"));
        }

        try {
            // Ensure updates is not null
            Map<String, Object> safeUpdates = updates != null ? updates : new HashMap<>();

            RunnableConfig newConfig = compiledGraph.updateState(config, safeUpdates, asNode);
            CFLogs.SERVER_LOG.info("Updated state for thread: " + threadId + ", updates: " + safeUpdates.keySet() +
                (asNode != null ? ", as node: " + asNode : ""));

            // Build result map (can't use Map.of() with nulls)
            Map<String, Object> result = new HashMap<>();
            result.put("threadId", newConfig.threadId().orElse(threadId));
            newConfig.checkPointId().ifPresent(cpId -> result.put("checkpointId", cpId));
            return result;
        } catch (Exception e) {
            throw new LangGraphException.CheckpointSaveError(threadId, e.getMessage(), e);
        }
    }

    /**
     * Resumes a workflow from a checkpoint (for human-in-the-loop).
     * Continues execution from the interrupted node.
     *
     * @param config Configuration containing:
     *               - threadId (required): The thread identifier
     *               - checkpointId (optional): Specific checkpoint to resume from
     * @return The final state after resume
     */
    public Map<String, Object> resume(Map<String, Object> config) {
        return resume(config, false);
    }

    /**
     * Resumes a workflow from a checkpoint with debug option.
     *
     * @param config Configuration containing:
     *               - threadId (required): The thread identifier
     *               - checkpointId (optional): Specific checkpoint to resume from
     * @param debug If true, includes execution path metadata in result
     * @return The final state after resume
     */
    public Map<String, Object> resume(Map<String, Object> config, boolean debug) {
        if (config == null || !config.containsKey("threadId")) {
            throw new LangGraphException.ThreadIdRequired();
        }

        RunnableConfig runnableConfig = buildRunnableConfig(config);
        List<NodeOutput<AgentState>> outputs = new ArrayList<>();

        try {
            compiledGraph.stream(GraphInput.resume(), runnableConfig).forEach(output -> {
                CFLogs.SERVER_LOG.info("Resumed node: " + output.node());
                outputs.add(output);
            });
        } catch (Exception e) {
            throw new LangGraphException.ExecutionError("Failed to resume workflow: " + e.getMessage(), e);
        }

        if (outputs.isEmpty()) {
            // Return current state if no new outputs
            try {
                StateSnapshot<AgentState> snapshot = compiledGraph.getState(runnableConfig);
                Map<String, Object> result = new HashMap<>(snapshot.state().data());
                addWorkflowStatus(result, runnableConfig);
                return result;
            } catch (Exception e) {
                throw new LangGraphException.NoOutputError();
            }
        }

        return buildResultFromOutputs(outputs, runnableConfig, debug);
    }

    /**
     * Builds a RunnableConfig from options map.
     */
    private RunnableConfig buildRunnableConfig(Map<String, Object> options) {
        String threadId = options.get("threadId").toString();
        RunnableConfig.Builder builder = RunnableConfig.builder().threadId(threadId);

        if (options.containsKey("checkpointId")) {
            String checkpointId = options.get("checkpointId").toString();
            if (!checkpointId.isEmpty()) {
                builder.checkPointId(checkpointId);
            }
        }

        return builder.build();
    }

    // ==================== Streaming Execution ====================

    /**
     * Streams the workflow execution, returning node outputs as they complete.
     *
     * @param initialState The initial state values
     * @return An iterable of node outputs for each executed node
     */
    public Iterable<NodeOutput<AgentState>> stream(Map<String, Object> initialState) {
        return stream(initialState, null);
    }

    /**
     * Streams the workflow execution with options.
     *
     * @param initialState The initial state values
     * @param options Execution options (threadId for checkpoint persistence)
     * @return An iterable of node outputs for each executed node
     */
    public Iterable<NodeOutput<AgentState>> stream(Map<String, Object> initialState, Map<String, Object> options) {
        // Copy into a mutable map; a null initial state becomes an empty one
        Map<String, Object> safeInitialState = initialState != null ? new HashMap<>(initialState) : new HashMap<>();

        try {
            if (options != null && options.containsKey("threadId")) {
                return compiledGraph.stream(safeInitialState, buildRunnableConfig(options));
            } else {
                return compiledGraph.stream(safeInitialState);
            }
        } catch (Exception e) {
            throw new LangGraphException.ExecutionError(e.getMessage(), e);
        }
    }
}
