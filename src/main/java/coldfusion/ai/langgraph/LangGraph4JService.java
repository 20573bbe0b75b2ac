/*
 * Turns a workflow definition map into a compiled LangGraph4j graph wrapped in a
 * LangGraphWorkflow. createWorkflow first checks the definition's keys, then reads the nodes map
 * of functions, the edge list and the conditional-edge list. It registers every node before any
 * edge and every plain edge before any conditional edge, and it compiles with or without a
 * checkpoint configuration depending on the options. Node bodies and routers are not run here; the
 * graph calls back into the shared CFMLNodeExecutor for them. All checkpointed workflows built by
 * one service instance share one MemorySaver.
 */
package coldfusion.ai.langgraph;

import coldfusion.log.CFLogs;
import coldfusion.runtime.Cast;
import coldfusion.runtime.UDFMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;

import org.bsc.langgraph4j.CompileConfig;
import org.bsc.langgraph4j.CompiledGraph;
import org.bsc.langgraph4j.GraphStateException;
import org.bsc.langgraph4j.StateGraph;
import org.bsc.langgraph4j.checkpoint.MemorySaver;
import org.bsc.langgraph4j.state.AgentState;

public class LangGraph4JService {
    /**
     * Shared by every node action and router lambda created by this instance, so it must tolerate
     * calls from all compiled workflows.
     */
    private final CFMLNodeExecutor nodeExecutor;
    /**
     * One saver for every checkpointed compile and for getMemorySaver, so checkpoints of all
     * workflows from this service live in the same store.
     */
    private final MemorySaver globalMemorySaver;
    
    public LangGraph4JService() {
        this.globalMemorySaver = new MemorySaver();
        this.nodeExecutor = new CFMLNodeExecutor();
    }
    
    public LangGraphWorkflow createWorkflow(Map<String, Object> definition) {
        // With null options the graph compiles without a saver, interrupts or the releaseThread
        // setting.
        return createWorkflow(definition, null);
    }
    
    public LangGraphWorkflow createWorkflow(Map<String, Object> definition, Map<String, Object> options) {
        validateDefinition(definition);
        
        // The state factory wraps the raw map the graph hands it in an AgentState; the cast is
        // unchecked.
        StateGraph<AgentState> graph = new StateGraph<>((data) -> new AgentState((Map<String, Object>) data));
        
        Map<String, Object> nodes = getNodes(definition);
        List<Map<String, Object>> edges = getEdges(definition);
        List<Map<String, Object>> conditionalEdges = getConditionalEdges(definition);
        
        // Nodes are added in the nodes map's own iteration order.
        for (Map.Entry<String, Object> entry : nodes.entrySet()) {
            String nodeName = entry.getKey();
            Object nodeFunction = entry.getValue();
            addNodeToGraph(graph, nodeName, nodeFunction);
        }
        
        for (Map<String, Object> edge : edges) {
            addEdgeToGraph(graph, edge, nodes);
        }
        
        for (Map<String, Object> condEdge : conditionalEdges) {
            addConditionalEdgeToGraph(graph, condEdge);
        }
        
        // Defaults used when options is null or lacks a key: no checkpointing, no interrupts,
        // releaseThread true.
        boolean checkpointEnabled = false;
        MemorySaver saver = null;
        List<String> interruptBefore = new ArrayList<>();
        List<String> interruptAfter = new ArrayList<>();
        // Only applied inside the checkpointed compile branch below; a plain compile ignores it.
        boolean releaseThread = true;  // Default to true - release worker between nodes
        
        if (options != null) {
            // Extract checkpointEnabled from options first
            if (options.containsKey("checkpointEnabled")) {
                checkpointEnabled = Cast._boolean(options.get("checkpointEnabled"));
            }
            
            // If checkpointEnabled is true, use the single global MemorySaver
            if (checkpointEnabled) {
                saver = globalMemorySaver;
            }
            
            // Process interrupt options - auto-enable checkpointing for interrupts
            if (options.containsKey("interruptBefore")) {
                // A single string such as "review" becomes ["review"]. An empty list leaves
                // checkpointing as it was.
                interruptBefore = toStringList(options.get("interruptBefore"));
                // interruptBefore requires checkpointing - auto enable if not already enabled
                if (!interruptBefore.isEmpty() && !checkpointEnabled) {
                    checkpointEnabled = true;
                    saver = globalMemorySaver;
                    CFLogs.SERVER_LOG.info("Checkpointing auto-enabled for interrupt support");
                }
            }
            if (options.containsKey("interruptAfter")) {
                interruptAfter = toStringList(options.get("interruptAfter"));
                // interruptAfter requires checkpointing - auto enable if not already enabled
                if (!interruptAfter.isEmpty() && !checkpointEnabled) {
                    checkpointEnabled = true;
                    saver = globalMemorySaver;
                    CFLogs.SERVER_LOG.info("Checkpointing auto-enabled for interrupt support");
                }
            }
            // Get releaseThread option (default: true - release worker between nodes)
            if (options.containsKey("releaseThread")) {
                // Read even when checkpointing is off, but then it has no effect.
                releaseThread = Cast._boolean(options.get("releaseThread"));
            }
        }
        
        // Get interruptConfig from definition
        java.util.Map<String, Object> interruptConfig = definition.containsKey("interruptConfig") 
            ? (java.util.Map<String, Object>) definition.get("interruptConfig")
            : new java.util.HashMap<>();
        
        // Check if interrupts are configured
        boolean hasInterrupts = !interruptBefore.isEmpty() || !interruptAfter.isEmpty();
        
        // saver is set only together with checkpointEnabled being true, so the two conditions
        // below always agree.
        CompiledGraph<AgentState> compiledGraph;
        try {
            if (checkpointEnabled && saver != null) {
                CompileConfig.Builder configBuilder = CompileConfig.builder()
                    .checkpointSaver(saver);
                
                // Add interrupt configuration
                if (!interruptBefore.isEmpty()) {
                    // Node names go to the builder as given; START/END aliases are not mapped here
                    // as they are for edges.
                    for (String nodeName : interruptBefore) {
                        configBuilder.interruptBefore(nodeName);
                    }
                    CFLogs.SERVER_LOG.info("Configured interruptBefore: " + interruptBefore);
                }
                if (!interruptAfter.isEmpty()) {
                    for (String nodeName : interruptAfter) {
                        configBuilder.interruptAfter(nodeName);
                    }
                    CFLogs.SERVER_LOG.info("Configured interruptAfter: " + interruptAfter);
                }
                
                // Configure thread release between node executions
                configBuilder.releaseThread(releaseThread);
                
                compiledGraph = graph.compile(configBuilder.build());
                CFLogs.SERVER_LOG.info("LangGraph workflow compiled with checkpointing" + 
                    (hasInterrupts ? " and human-in-the-loop interrupts" : ""));
            } else {
                // No saver means no state is kept between invocations and no interrupt points
                // exist.
                compiledGraph = graph.compile();
                CFLogs.SERVER_LOG.info("LangGraph workflow compiled successfully");
            }
        } catch (Exception e) {
            // Validation errors thrown earlier in this method are outside the try and propagate
            // unchanged; only compile failures are wrapped here.
            throw new LangGraphException.CompilationError(e.getMessage(), e);
        }
        
        // hasInterrupts is true when either interrupt list is non-empty. interruptConfig is passed
        // on after only a cast, or as an empty map when the definition lacks it.
        return new LangGraphWorkflow(compiledGraph, checkpointEnabled, hasInterrupts, interruptConfig);
    }
    
    @SuppressWarnings("unchecked")
    private List<String> toStringList(Object obj) {
        if (obj == null) {
            return new ArrayList<>();
        }
        if (obj instanceof String) {
            return new ArrayList<>(Collections.singletonList((String) obj));
        }
        if (obj instanceof List<?>) {
            List<String> result = new ArrayList<>();
            for (Object item : (List<?>) obj) {
                result.add(item.toString());
            }
            return result;
        }
        if (obj instanceof Object[]) {
            List<String> result = new ArrayList<>();
            for (Object item : (Object[]) obj) {
                result.add(item.toString());
            }
            return result;
        }
        return new ArrayList<>(Collections.singletonList(obj.toString()));
    }
    
    /**
     * Returns the same saver every checkpointed workflow of this service was compiled with.
     */
    public MemorySaver getMemorySaver() {
        return globalMemorySaver;
    }
    
    private void addNodeToGraph(StateGraph<AgentState> graph, String nodeName, Object nodeFunction) {
        // The action runs executeNode synchronously on the calling thread and returns an
        // already-completed future, passing the node's raw state map from state.data().
        try {
            graph.addNode(nodeName, state -> CompletableFuture.completedFuture(
                nodeExecutor.executeNode(nodeName, nodeFunction, state.data())));
            CFLogs.SERVER_LOG.debug("Added node: " + nodeName);
        } catch (GraphStateException e) {
            // A graph-level rejection of the node becomes a CompilationError that names the node.
            throw new LangGraphException.CompilationError(
                "Failed to add node '" + nodeName + "': " + e.getMessage(), e);
        }
    }
    
    @SuppressWarnings("unchecked")
    private void addEdgeToGraph(StateGraph<AgentState> graph, Map<String, Object> edge, Map<String, Object> nodes) {
        Object fromObj = edge.get("from");
        Object toObj = edge.get("to");
        
        // A missing or null "from" or "to" is rejected before any edge is added for this entry.
        if (fromObj == null || toObj == null) {
            throw new LangGraphException.ValidationError(
                "Edge must have both 'from' and 'to' fields");
        }
        
        boolean isFromArray = fromObj instanceof java.util.List || fromObj instanceof Object[];
        boolean isToArray = toObj instanceof java.util.List || toObj instanceof Object[];
        
        if (isFromArray && isToArray) {
            throw new LangGraphException.ValidationError(
                "Edge cannot have both 'from' and 'to' as arrays. Use separate edges.");
        }
        
        if (isToArray) {
            String source = fromObj.toString();
            java.util.List<String> targets = toList(toObj);
            
            CFLogs.SERVER_LOG.debug("Adding fan-out edges: " + source + " -> " + targets);
            
            for (String target : targets) {
                validateNode(target, nodes);
                addSimpleEdge(graph, source, target);
            }
        } else if (isFromArray) {
            java.util.List<String> sources = toList(fromObj);
            String target = toObj.toString();
            
            CFLogs.SERVER_LOG.info("Adding fan-in edges: " + sources + " -> " + target);
            
            for (String source : sources) {
                validateNode(source, nodes);
                addSimpleEdge(graph, source, target);
            }
        } else {
            String from = fromObj.toString();
            String to = toObj.toString();
            addSimpleEdge(graph, from, to);
        }
    }
    
    private void validateNode(String nodeName, Map<String, Object> nodes) {
        // START and END pass in any letter case. Other names must be keys of the nodes map as that
        // map's containsKey sees them.
        if (!"START".equalsIgnoreCase(nodeName) && 
            !"END".equalsIgnoreCase(nodeName) && 
            !nodes.containsKey(nodeName)) {
            throw new LangGraphException.InvalidNode(nodeName);
        }
    }
    
    private void addSimpleEdge(StateGraph<AgentState> graph, String from, String to) {
        // Only the source is checked for START and only the target for END, and the START check
        // wins. So from "start" to "b" becomes __START__→b, and from "a" to "End" becomes
        // a→__END__.
        try {
            if ("START".equalsIgnoreCase(from)) {
                graph.addEdge("__START__", to);
            } else if ("END".equalsIgnoreCase(to)) {
                graph.addEdge(from, "__END__");
            } else {
                graph.addEdge(from, to);
            }
            CFLogs.SERVER_LOG.debug("Added edge: " + from + " -> " + to);
        } catch (GraphStateException e) {
            // The graph's message and both endpoint names are kept in the thrown error.
            throw new LangGraphException.EdgeConfigurationError(from, to, e.getMessage());
        }
    }
    
    @SuppressWarnings("unchecked")
    private void addConditionalEdgeToGraph(StateGraph<AgentState> graph, Map<String, Object> condEdge) {
        String from = (String) condEdge.get("from");
        Object router = condEdge.get("router");
        Map<String, String> routes = (Map<String, String>) condEdge.get("routes");
        
        if (from == null || router == null || routes == null) {
            throw new LangGraphException.ValidationError(
                "Conditional edge must have 'from', 'router', and 'routes' fields");
        }
        
        try {
            graph.addConditionalEdges(from, 
                state -> CompletableFuture.completedFuture(
                    nodeExecutor.executeRouter(from, router, state.data())),
                convertRoutes(routes));
        } catch (GraphStateException e) {
            throw new LangGraphException.ConditionalEdgeError(from, e.getMessage());
        }
    }
    
    @SuppressWarnings("unchecked")
    private java.util.List<String> toList(Object obj) {
        if (obj instanceof java.util.List<?>) {
            java.util.List<String> result = new java.util.ArrayList<>();
            for (Object item : (java.util.List<?>) obj) {
                result.add(item.toString());
            }
            return result;
        } else if (obj instanceof Object[]) {
            java.util.List<String> result = new java.util.ArrayList<>();
            for (Object item : (Object[]) obj) {
                result.add(item.toString());
            }
            return result;
        } else {
            return java.util.Collections.singletonList(obj.toString());
        }
    }
    
    @SuppressWarnings("unchecked")
    private static Set<String> caseInsensitiveSet(String... values) {
        Set<String> set = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        Collections.addAll(set, values);
        return Collections.unmodifiableSet(set);
    }
    
    // Allowed keys for workflow definition, edges, and conditional edges (case-insensitive)
    private static final Set<String> ALLOWED_DEFINITION_KEYS = caseInsensitiveSet("nodes", "edges", "conditionalEdges", "interruptConfig");
    /**
     * Checked per edge entry in getEdges; presence of these keys is checked later in
     * addEdgeToGraph.
     */
    private static final Set<String> ALLOWED_EDGE_KEYS = caseInsensitiveSet("from", "to");
    private static final Set<String> ALLOWED_CONDITIONAL_EDGE_KEYS = caseInsensitiveSet("from", "router", "routes");
    
    /**
     * Rejects null, empty and unknown keys. The allowed-key test is case-insensitive, but the
     * final "nodes" check uses the definition map's own containsKey. So a key "Nodes" passes the
     * first test and then depends on whether that map matches keys without regard to case.
     */
    private void validateDefinition(Map<String, Object> definition) {
        if (definition == null || definition.isEmpty()) {
            throw new LangGraphException.ValidationError(
                "Workflow definition cannot be null or empty");
        }
        
        // Check for unknown keys in workflow definition
        for (String key : definition.keySet()) {
            if (!ALLOWED_DEFINITION_KEYS.contains(key)) {
                throw new LangGraphException.ValidationError(
                    "Unknown key '" + key + "' in workflow definition. " +
                    "Allowed keys: " + ALLOWED_DEFINITION_KEYS
                );
            }
        }
        
        if (!definition.containsKey("nodes")) {
            throw new LangGraphException.ValidationError(
                "Workflow definition must contain 'nodes'");
        }
    }
    
    @SuppressWarnings("unchecked")
    private Map<String, Object> getNodes(Map<String, Object> definition) {
        Object nodesObj = definition.get("nodes");
        if (!(nodesObj instanceof Map)) {
            throw new LangGraphException.ValidationError(
                "'nodes' must be a Map/Struct");
        }
        
        Map<String, Object> nodes = (Map<String, Object>) nodesObj;
        
        // Validate that all node values are functions (UDFMethod)
        for (Map.Entry<String, Object> entry : nodes.entrySet()) {
            String nodeName = entry.getKey();
            Object nodeValue = entry.getValue();
            if (!(nodeValue instanceof UDFMethod)) {
                String actualType = nodeValue == null ? "null" : nodeValue.getClass().getSimpleName();
                throw new LangGraphException.ValidationError(
                    "Node '" + nodeName + "' must be a function, got: " + actualType);
            }
        }
        
        return nodes;
    }
    
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> getEdges(Map<String, Object> definition) {
        Object edgesObj = definition.get("edges");
        if (edgesObj == null) {
            return new ArrayList<>();
        }
        if (!(edgesObj instanceof List)) {
            throw new LangGraphException.ValidationError(
                "'edges' must be a List/Array");
        }
        
        List<Map<String, Object>> edges = (List<Map<String, Object>>) edgesObj;
        
        // Check for unknown keys in each edge entry
        for (int i = 0; i < edges.size(); i++) {
            Map<String, Object> edge = edges.get(i);
            for (String key : edge.keySet()) {
                if (!ALLOWED_EDGE_KEYS.contains(key)) {
                    throw new LangGraphException.ValidationError(
                        "Unknown key '" + key + "' in edge[" + i + "]. " +
                        "Allowed keys: " + ALLOWED_EDGE_KEYS
                    );
                }
            }
        }
        
        return edges;
    }
    
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> getConditionalEdges(Map<String, Object> definition) {
        Object condEdgesObj = definition.get("conditionalEdges");
        if (condEdgesObj == null) {
            return new ArrayList<>();
        }
        if (!(condEdgesObj instanceof List)) {
            throw new LangGraphException.ValidationError(
                "'conditionalEdges' must be a List/Array");
        }
        
        List<Map<String, Object>> condEdges = (List<Map<String, Object>>) condEdgesObj;
        
        // Check for unknown keys in each conditional edge entry
        for (int i = 0; i < condEdges.size(); i++) {
            Map<String, Object> condEdge = condEdges.get(i);
            for (String key : condEdge.keySet()) {
                if (!ALLOWED_CONDITIONAL_EDGE_KEYS.contains(key)) {
                    throw new LangGraphException.ValidationError(
                        "Unknown key '" + key + "' in conditionalEdges[" + i + "]. " +
                        "Allowed keys: " + ALLOWED_CONDITIONAL_EDGE_KEYS
                    );
                }
            }
        }
        
        return condEdges;
    }
    
    /**
     * Copies the routes, replacing any value equal to END in any case with "__END__" and keeping
     * keys unchanged. Example: {"approve":"publish","reject":"end"} becomes
     * {"approve":"publish","reject":"__END__"}. A null map gives an empty map, though the caller
     * rejects null routes first.
     */
    private Map<String, String> convertRoutes(Map<String, String> routes) {
        if (routes == null) {
            return new HashMap<>();
        }
        Map<String, String> converted = new HashMap<>();
        for (Map.Entry<String, String> entry : routes.entrySet()) {
            String target = entry.getValue();
            if ("END".equalsIgnoreCase(target)) {
                converted.put(entry.getKey(), "__END__");
            } else {
                converted.put(entry.getKey(), target);
            }
        }
        return converted;
    }
    
}
