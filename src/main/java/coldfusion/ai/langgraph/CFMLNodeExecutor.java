package coldfusion.ai.langgraph;

import coldfusion.ai.AIExceptions;
import coldfusion.ai.mcp.utils.UdfInvocationUtil;
import coldfusion.log.CFLogs;
import coldfusion.runtime.UDFMethod;

import java.util.HashMap;
import java.util.Map;

/**
 * Executes CFML function nodes within the LangGraph workflow
 */
public class CFMLNodeExecutor {

    /**
     * Execute a regular node function
     *
     * @param nodeName    Name of the node (for error reporting)
     * @param cfmlFunction CFML function to execute
     * @param state       Current state context
     * @return Node output (partial state update)
     */
    public Map<String, Object> executeNode(
            String nodeName,
            Object cfmlFunction,
            Map<String, Object> state) {

        try {
            // Invoke CFML function with current state
            Object result = invokeCFMLFunction(cfmlFunction, state);

            if (result == null) {
                return new HashMap<>();
            }

            if (!(result instanceof Map)) {
                throw new IllegalArgumentException(
                    "Node function must return a struct/map, got: " + result.getClass().getName()
                );
            }

            @SuppressWarnings("unchecked")
            Map<String, Object> output = (Map<String, Object>) result;
            return output;

        } catch (LangGraphException e) {
            // Re-throw LangGraph exceptions as-is
            throw e;
        } catch (Exception e) {
            CFLogs.SERVER_LOG.error("Error executing node " + nodeName, e);
            throw new LangGraphException.NodeExecutionError(nodeName, state, e);
        }
    }

    /**
     * Execute a router function
     *
     * @param fromNode       Name of the source node
     * @param routerFunction CFML function that determines routing
     * @param state          Current state context
     * @return Route key indicating where to go next
     */
    public String executeRouter(
            String fromNode,
            Object routerFunction,
            Map<String, Object> state) {

        try {
            // Invoke CFML router function with current state
            Object result = invokeCFMLFunction(routerFunction, state);

            if (result == null) {
                throw new IllegalArgumentException(
                    "Router function returned null, expected a string route key"
                );
            }

            return result.toString();

        } catch (LangGraphException e) {
            // Re-throw LangGraph exceptions as-is
            throw e;
        } catch (Exception e) {
            throw new LangGraphException.NodeExecutionError(
                fromNode + " (router)",
                state,
                e
            );
        }
    }

    private Object invokeCFMLFunction(Object function, Object... args) throws AIExceptions.MCPCfcMethodExecutionException {
        if (function == null) {
            throw new IllegalArgumentException("Function cannot be null");
        }

        if (function instanceof UDFMethod) {
            UDFMethod udfMethod = (UDFMethod) function;
            return UdfInvocationUtil.invokeUdfMethod(udfMethod, args);
        }

        throw new IllegalArgumentException(
            "Function must be a UDFMethod, got: " + function.getClass().getName()
        );
    }
}
