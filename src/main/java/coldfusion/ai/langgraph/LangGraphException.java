/*
 * Exceptions for the workflow layer, all extending NeoException through the base
 * LangGraphException. Each nested class stands for one kind of failure, such as validation,
 * compilation, edges, routing, execution, checkpoints or interrupts, and carries its details in
 * public fields. Most of them pass null as the base error string and keep their details in their
 * own fields. The checkpoint, thread and interrupt classes instead build a full readable message
 * into error. The fields are public and non-final, so any holder can read or change them after
 * construction.
 */
package coldfusion.ai.langgraph;

import coldfusion.runtime.NeoException;

import java.util.List;

public class LangGraphException extends NeoException {
    
    /**
     * Holds the readable message for the checkpoint, thread and interrupt subclasses; it is null
     * for the others.
     */
    public String error;

    /**
     * The message is stored only in error and is not handed to NeoException; the superclass
     * no-argument constructor runs.
     */
    public LangGraphException(String error) {
        this.error = error;
    }

    /**
     * Passes only the cause to NeoException; the message again goes only into error.
     */
    public LangGraphException(String error, Throwable cause) {
        super(cause);
        this.error = error;
    }


    /**
     * cyclePath stays null when only the node name is given.
     */
    public static class CycleDetected extends LangGraphException {
        public String nodeName;
        public String cyclePath;

        public CycleDetected(String nodeName) {
            super(null);
            this.nodeName = nodeName;
        }
        

        public CycleDetected( String nodeName, String cyclePath) {
            super(null);
            this.nodeName = nodeName;
            this.cyclePath = cyclePath;
        }
    }

    
    /**
     * Thrown by the service when an array-side edge names something that is neither START, END nor
     * a key of the nodes map.
     */
    public static class InvalidNode extends LangGraphException {
        public String nodeName;

        public InvalidNode( String nodeName) {
            super(null);
            this.nodeName = nodeName;
        }
    }

    
    /**
     * availableRoutes stays null with the two-argument constructor.
     */
    public static class NoRouteFound extends LangGraphException {
        public String fromNode;
        public String routeResult;
        public String availableRoutes;

        public NoRouteFound( String fromNode, String routeResult) {
            super(null);
            this.fromNode = fromNode;
            this.routeResult = routeResult;
        }
        

        public NoRouteFound( String fromNode, String routeResult, String availableRoutes) {
            super(null);
            this.fromNode = fromNode;
            this.routeResult = routeResult;
            this.availableRoutes = availableRoutes;
        }
    }

    
    /**
     * Keeps the state object by reference along with the cause, so later changes to that object
     * are visible through this field.
     */
    public static class NodeExecutionError extends LangGraphException {
        public String nodeName;
        public Object state;

        public NodeExecutionError( String nodeName, Object state, Throwable cause) {
            super(null,cause);
            this.nodeName = nodeName;
            this.state = state;
        }
    }

    
    /**
     * Thrown by the service for structural problems in the definition, such as missing fields,
     * wrong types or unknown keys; the text is in validationError.
     */
    public static class ValidationError extends LangGraphException {
        public String validationError;

        public ValidationError( String validationError) {
            super(null);
            this.validationError = validationError;
        }
    }

    
    /**
     * lastNode stays null when only the limit is given.
     */
    public static class MaxIterationsExceeded extends LangGraphException {
        public int maxIterations;
        public String lastNode;

        public MaxIterationsExceeded( int maxIterations) {
            super(null);
            this.maxIterations = maxIterations;
        }
        

        public MaxIterationsExceeded( int maxIterations, String lastNode) {
            super(null);
            this.maxIterations = maxIterations;
            this.lastNode = lastNode;
        }
    }

    
    public static class ParallelEdgeError extends LangGraphException {
        public String fromNode;
        public String targets;
        public String edgeError;

        public ParallelEdgeError( String fromNode, String targets, String edgeError) {
            super(null);
            this.fromNode = fromNode;
            this.targets = targets;
            this.edgeError = edgeError;
        }
    }

    
    /**
     * The service uses the two-argument form to wrap failures when adding nodes or compiling,
     * keeping the graph exception as cause.
     */
    public static class CompilationError extends LangGraphException {
        public String compilationError;

        public CompilationError( String compilationError) {
            super(null);
            this.compilationError = compilationError;
        }
        

        public CompilationError( String compilationError, Throwable cause ) {
            super(null,cause);
            this.compilationError = compilationError;
        }
    }

    
    public static class RouterExecutionError extends LangGraphException {
        public String nodeName;
        public String routerError;

        public RouterExecutionError( String nodeName, String routerError) {
            super(null);
            this.nodeName = nodeName;
            this.routerError = routerError;
        }
        

        /**
         * The cause must be non-null, since its message is read here to fill routerError.
         */
        public RouterExecutionError( String nodeName, Throwable cause ) {
            super(null,cause);
            this.nodeName = nodeName;
            this.routerError = cause.getMessage();
        }

    }

    
    public static class InvalidNodeReturnType extends LangGraphException {
        public String nodeName;
        public String returnedType;

        public InvalidNodeReturnType( String nodeName, String returnedType) {
            super(null);
            this.nodeName = nodeName;
            this.returnedType = returnedType;
        }
    }

    
    public static class ExecutionError extends LangGraphException {
        public String executionError;

        public ExecutionError( String executionError) {
            super(null);
            this.executionError = executionError;
        }
        

        public ExecutionError( String executionError, Throwable cause) {
            super(null,cause);
            this.executionError = executionError;
        }
    }

    
    public static class NoOutputError extends LangGraphException {
        public NoOutputError() {
            super(null);
        }
    }

    
    public static class EdgeConfigurationError extends LangGraphException {
        public String edgeError;
        public String from;
        public String to;

        public EdgeConfigurationError( String edgeError) {
            super(null);
            this.edgeError = edgeError;
        }
        

        /**
         * Arguments come in the order from, to, message, which the service uses for rejected
         * edges; the one-argument form leaves from and to null.
         */
        public EdgeConfigurationError( String from, String to, String edgeError) {
            super(null);
            this.from = from;
            this.to = to;
            this.edgeError = edgeError;
        }
    }

    
    public static class ConditionalEdgeError extends LangGraphException {
        public String fromNode;
        public String condEdgeError;

        /**
         * Thrown by the service when the graph rejects a conditional edge, with the graph's
         * message in condEdgeError.
         */
        public ConditionalEdgeError( String fromNode, String condEdgeError) {
            super(null);
            this.fromNode = fromNode;
            this.condEdgeError = condEdgeError;
        }
    }

    
    public static class CheckpointNotFound extends LangGraphException {
        public String threadId;
        public String checkpointId;

        /**
         * The message embeds the thread id; checkpointId stays null.
         */
        public CheckpointNotFound( String threadId) {
            super("Checkpoint not found for thread '" + threadId + "'");
            this.threadId = threadId;
        }
        

        public CheckpointNotFound( String threadId, String checkpointId) {
            super("Checkpoint '" + checkpointId + "' not found for thread '" + threadId + "'");
            this.threadId = threadId;
            this.checkpointId = checkpointId;
        }
    }

    
    /**
     * Has no fields; the fixed message names the expected 'threadId' option.
     */
    public static class ThreadIdRequired extends LangGraphException {
        public ThreadIdRequired() {
            super("Thread ID is required for checkpointed workflows. Provide 'threadId' in execution options.");
        }
    }

    
    public static class CheckpointSaveError extends LangGraphException {
        public String threadId;
        public String checkpointError;

        /**
         * Both forms build the same message from the thread id and error text; the three-argument
         * form also keeps the cause.
         */
        public CheckpointSaveError( String threadId, String checkpointError) {
            super("Failed to save checkpoint for thread '" + threadId + "': " + checkpointError);
            this.threadId = threadId;
            this.checkpointError = checkpointError;
        }
        

        public CheckpointSaveError( String threadId, String checkpointError, Throwable cause) {
            super("Failed to save checkpoint for thread '" + threadId + "': " + checkpointError, cause);
            this.threadId = threadId;
            this.checkpointError = checkpointError;
        }
    }

    
    /**
     * Same shape as CheckpointSaveError but worded for restore failures.
     */
    public static class CheckpointRestoreError extends LangGraphException {
        public String threadId;
        public String checkpointError;

        public CheckpointRestoreError( String threadId, String checkpointError) {
            super("Failed to restore checkpoint for thread '" + threadId + "': " + checkpointError);
            this.threadId = threadId;
            this.checkpointError = checkpointError;
        }
        

        public CheckpointRestoreError( String threadId, String checkpointError, Throwable cause) {
            super("Failed to restore checkpoint for thread '" + threadId + "': " + checkpointError, cause);
            this.threadId = threadId;
            this.checkpointError = checkpointError;
        }
    }

    
    /**
     * The message points to creating a checkpointed workflow before using the named saver.
     */
    public static class MemorySaverNotFound extends LangGraphException {
        public String memoryName;

        public MemorySaverNotFound( String memoryName) {
            super("Memory saver '" + memoryName + "' not found. Create it first with createLangGraphWorkflow with checkpointEnabled.");
            this.memoryName = memoryName;
        }
    }

    
    public static class InterruptPending extends LangGraphException {
        public String threadId;
        public String interruptNode;
        public List<String> nextNodes;

        /**
         * The message uses nextNodes' toString at construction. If the list changes later, the
         * field shows the change but the message does not.
         */
        public InterruptPending( String threadId, String interruptNode, List<String> nextNodes) {
            super("Workflow interrupted at node '" + interruptNode + "'. Awaiting human input. Next nodes: " + nextNodes);
            this.threadId = threadId;
            this.interruptNode = interruptNode;
            this.nextNodes = nextNodes;
        }
    }

    
    public static class NotAtInterruptPoint extends LangGraphException {
        public String threadId;

        /**
         * Raised for a resume on a thread that is not paused; the message points to execute()
         * instead.
         */
        public NotAtInterruptPoint( String threadId) {
            super("Cannot resume thread '" + threadId + "': workflow is not at an interrupt point. Use execute() to start a new execution.");
            this.threadId = threadId;
        }
    }

    
    public static class InvalidHumanFeedback extends LangGraphException {
        public String threadId;
        public String feedbackField;
        public String validationError;

        /**
         * Its validationError field is unrelated to the ValidationError class; the message
         * combines the thread id, field name and error text.
         */
        public InvalidHumanFeedback( String threadId, String feedbackField, String validationError) {
            super("Invalid human feedback for thread '" + threadId + "' field '" + feedbackField + "': " + validationError);
            this.threadId = threadId;
            this.feedbackField = feedbackField;
            this.validationError = validationError;
        }
    }
    
    public static class InvalidInterruptNode extends LangGraphException {
        public String nodeName;
        public String interruptType;
        
        public InvalidInterruptNode(String nodeName, String interruptType) {
            // interruptType is joined directly after "interrupt" with no space. So interruptType
            // "Before" and node "x" give "Invalid interruptBefore node 'x': node does not exist in
            // workflow."
            super("Invalid interrupt" + interruptType + " node '" + nodeName + 
                  "': node does not exist in workflow.");
            this.nodeName = nodeName;
            this.interruptType = interruptType;
        }
    }
}
