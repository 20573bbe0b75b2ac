/*
 * Forwards LLM streaming callbacks to three methods of a ColdFusion component. The constructor
 * resolves the CFC path to a proxy, checks that onPartialResponse, onCompleteResponse and onError
 * exist, resolves each to a UDFMethod, and captures the current async CF context. Each callback
 * then attaches that context and invokes the matching UDF on the proxy's page. onNext buffers
 * every non-empty token and forwards it. onComplete builds a struct from the final message, or
 * from the buffered tokens, plus token and finish metadata. Exceptions thrown by the CFC methods
 * are logged and not rethrown from the callbacks.
 */
package coldfusion.ai.llm.streaming;

import coldfusion.ai.AIExceptions;
import coldfusion.ai.AiUtils;
import coldfusion.ai.llm.LLMServiceHelper;
import coldfusion.ai.mcp.server.tools.CfcIntrospector;
import coldfusion.ai.mcp.utils.AsyncCFContext;
import coldfusion.ai.mcp.utils.UdfInvocationUtil;
import coldfusion.log.CFLogs;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.UDFMethod;
import coldfusion.util.RB;

import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.model.StreamingResponseHandler;
import dev.langchain4j.model.output.Response;

import java.util.List;

/**
 * StreamingResponseHandler implementation that delegates to CFC methods.
 *
 * This handler allows you to handle streaming chat responses using component (CFC) methods.
 * It loads the CFC from the given path and forwards streaming callbacks to the respective CFC methods.
 * The CFC should implement the following methods:
 * - onPartialResponse(partialResponse)
 * - onCompleteResponse(responseStruct)
 * - onError(errorStruct)
 *
 * Example CFC file (BooksHandler.cfc):
 * <pre>
 * component {
 *     function onPartialResponse(partialResponse) {...}
 *     function onCompleteResponse(response) {...}
 *     function onError(error) {...}
 * }
 * </pre>
 */
public class CFStreamingResponseHandler implements StreamingResponseHandler<AiMessage> {

	/**
	 * Stored trimmed, so getCfcPath and error messages show the path without surrounding spaces.
	 */
	private final String cfcPath;
	private final TemplateProxy templateProxy;

	private final UDFMethod onPartialResponseMethod;
	private final UDFMethod onCompleteResponseMethod;
	private final UDFMethod onErrorMethod;
	/**
	 * Captured once at construction; each callback attaches it only for the duration of its try
	 * block and the returned Handle is closed on exit. When null, try-with-resources skips closing
	 * a null resource.
	 */
	private final AsyncCFContext asyncCtx;
	/**
	 * Holds every non-empty token in arrival order and serves as the fallback text in onComplete.
	 * It is never cleared, so it spans all tokens this handler instance receives.
	 */
	private final StringBuilder fullResponse = new StringBuilder();

	/**
	 * Creates a new CF streaming response handler.
	 *
	 * @param cfcPath The CFC path.
	 */
	public CFStreamingResponseHandler(String cfcPath) {
		// Validate parameters
		if (cfcPath == null || cfcPath.trim().isEmpty()) {
			// Empty or whitespace-only paths are rejected before any CFC lookup is attempted.
			throw new AIExceptions.StreamingHandlerCfcEmptyException();
		}
		this.cfcPath = cfcPath.trim();
		try {
			// Create the proxy for the CFC path
			this.templateProxy = CfcIntrospector.getTemplateProxy(this.cfcPath);

			// A null proxy means the path did not resolve to a component; it is reported with the
			// not-found message rather than failing later on a null dereference.
			if (this.templateProxy == null) {
				throw new AIExceptions.StreamingHandlerInitializationException(this.cfcPath,
						RB.getString(LLMServiceHelper.class, "streamingHandlerCfcNotFound", this.cfcPath));
			}

			List<String> availableMethods = CfcIntrospector.getAllMethods(this.cfcPath);

			// Validate required methods
			validateRequiredMethod(availableMethods, "onPartialResponse");
			validateRequiredMethod(availableMethods, "onCompleteResponse");
			validateRequiredMethod(availableMethods, "onError");

			// Get existing methods from the CFC
			this.onPartialResponseMethod = getUdfMethod("onPartialResponse");
			this.onCompleteResponseMethod = getUdfMethod("onCompleteResponse");
			this.onErrorMethod = getUdfMethod("onError");

			// Capture async context
			this.asyncCtx = AsyncCFContext.capture();

			CFLogs.SERVER_LOG.info(RB.getString(LLMServiceHelper.class, "streamingHandlerInitSuccess", this.cfcPath));
		} catch (AIExceptions.StreamingHandlerMethodNotFoundException | AIExceptions.StreamingHandlerInitializationException e) {
			// Method-missing and initialization exceptions pass through as thrown; any other
			// failure is logged and wrapped with a generic init-failed message.
			throw e;
		} catch (Exception e) {
			CFLogs.SERVER_LOG.error(RB.getString(LLMServiceHelper.class, "logStreamingHandlerInitError", this.cfcPath), e);
			throw new AIExceptions.StreamingHandlerInitializationException(this.cfcPath,
					RB.getString(LLMServiceHelper.class, "streamingHandlerInitFailed"));
		}
	}

	/**
	 * Matching ignores case, so a CFC declaring "onerror" satisfies the "onError" requirement.
	 */
	private void validateRequiredMethod(List<String> availableMethods, String methodName) {
		boolean found = availableMethods.stream()
				.anyMatch(m -> m.equalsIgnoreCase(methodName));
		if (!found) {
			throw new AIExceptions.StreamingHandlerMethodNotFoundException(cfcPath, methodName);
		}
	}

	private UDFMethod getUdfMethod(String methodName) {
		try {
			// A null result throws inside this try, so the catch below logs it and throws a fresh
			// initialization exception carrying the same method-not-found message.
			UDFMethod method = templateProxy.getMethod(methodName);
			if (method == null) {
				throw new AIExceptions.StreamingHandlerInitializationException(cfcPath,
						RB.getString(LLMServiceHelper.class, "streamingHandlerMethodNotFound", methodName));
			}
			return method;
		} catch (Exception e) {
			CFLogs.SERVER_LOG.error(RB.getString(LLMServiceHelper.class, "streamingHandlerMethodNotFound", methodName) + " " + e.getMessage(), e);
			throw new AIExceptions.StreamingHandlerInitializationException(cfcPath,
					RB.getString(LLMServiceHelper.class, "streamingHandlerMethodNotFound", methodName));
		}
	}

	@Override
	public void onNext(String token) {
		// Null or empty tokens are neither buffered nor forwarded to the CFC.
		if (token == null || token.isEmpty()) {
			return;
		}

		// Accumulate the full response
		fullResponse.append(token);

		// Delegate to CFC method
		try (AsyncCFContext.Handle ctx = asyncCtx != null ? asyncCtx.attach(true) : null) {
			CFLogs.SERVER_LOG.trace("CFStreamingResponseHandler: onNext called with token: " + token);
			// The token is passed as the single argument to onPartialResponse.
			UdfInvocationUtil.invokeUdfOnPage(onPartialResponseMethod, templateProxy.page, token);
		} catch (Exception e) {
			CFLogs.SERVER_LOG.error(RB.getString(LLMServiceHelper.class, "logStreamingPartialError"), e);
		}
	}

	@Override
	public void onComplete(Response<AiMessage> response) {
		try (AsyncCFContext.Handle ctx = asyncCtx != null ? asyncCtx.attach(true) : null) {
			CFLogs.SERVER_LOG.debug("CFStreamingResponseHandler: onComplete called");
			Struct responseStruct = new Struct();

			// Add the AI message content
			if (response != null && response.content() != null) {
				AiMessage aiMessage = response.content();
				String responseText = aiMessage.text();
				// Uses the final message text when present and falls back to the concatenated
				// tokens when it is null; the parsed keys are merged into the top level of the
				// struct passed to the CFC.
				Struct parsedResponse = AiUtils.getStruct(responseText != null ? responseText : fullResponse.toString());
				responseStruct.putAll(parsedResponse);

				// Add metadata
				Struct metadataStruct = new Struct();
				if (response.tokenUsage() != null) {
					metadataStruct.put("input_token", response.tokenUsage().inputTokenCount());
					metadataStruct.put("output_token", response.tokenUsage().outputTokenCount());
					metadataStruct.put("total_token", response.tokenUsage().totalTokenCount());
				}
				if (response.finishReason() != null) {
					metadataStruct.put("finish_reason", response.finishReason().toString());
				}
				// Provider metadata is merged after the token and finish keys, so an entry with
				// the same name, such as finish_reason, replaces the value set above.
				if (response.metadata() != null && !response.metadata().isEmpty()) {
					metadataStruct.putAll(response.metadata());
				}
				responseStruct.put("metadata", metadataStruct);
				// Tool execution requests are added only when the parsed response did not already
				// supply that key.
				if (!responseStruct.containsKey("toolExecutionRequests")) {
					responseStruct.put("toolExecutionRequests", AiUtils.getToolExecutionsInStruct(aiMessage.toolExecutionRequests()));
				}
			} else {
				// Without a response or content, the CFC receives only a "message" key holding the
				// buffered tokens, with no metadata.
				responseStruct.put("message", fullResponse.toString());
			}
			UdfInvocationUtil.invokeUdfOnPage(onCompleteResponseMethod, templateProxy.page, responseStruct);
		} catch (Exception e) {
			CFLogs.SERVER_LOG.error(RB.getString(LLMServiceHelper.class, "logStreamingCompleteError"), e);
			// Try to call error method
			try (AsyncCFContext.Handle errCtx = asyncCtx != null ? asyncCtx.attach(true) : null) {
				Struct errorStruct = createErrorStruct(e);
				UdfInvocationUtil.invokeUdfOnPage(onErrorMethod, templateProxy.page, errorStruct);
			} catch (Exception innerE) {
				CFLogs.SERVER_LOG.error(RB.getString(LLMServiceHelper.class, "logStreamingCallbackError"), innerE);
			}
		}
	}

	@Override
	public void onError(Throwable error) {
		try (AsyncCFContext.Handle ctx = asyncCtx != null ? asyncCtx.attach(true) : null) {
			CFLogs.SERVER_LOG.error(RB.getString(LLMServiceHelper.class, "logStreamingErrorCallback"), error);
			Struct errorStruct = createErrorStruct(error);
			UdfInvocationUtil.invokeUdfOnPage(onErrorMethod, templateProxy.page, errorStruct);
		} catch (Exception e) {
			CFLogs.SERVER_LOG.error(RB.getString(LLMServiceHelper.class, "logStreamingCallbackError"), e);
		}
	}

	/**
	 * Only a fixed localized message and the simple class name reach the CFC, so an IOException
	 * arrives as type "IOException" without its original message.
	 */
	private Struct createErrorStruct(Throwable error) {
		Struct errorStruct = new Struct();
		errorStruct.put("message", RB.getString(LLMServiceHelper.class, "streamingHandlerCallbackErrorMessage"));
		errorStruct.put("type", error.getClass().getSimpleName());
		return errorStruct;
	}

	/**
	 * Gets the CFC path being used by this handler.
	 *
	 * @return The trimmed CFC path
	 */
	public String getCfcPath() {
		return cfcPath;
	}
}
