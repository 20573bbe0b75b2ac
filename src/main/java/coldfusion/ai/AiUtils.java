package coldfusion.ai;

import coldfusion.ai.llm.LLMServiceHelper;
import coldfusion.ai.llm.config.ChatModelConfig;
import coldfusion.ai.llm.config.ProxyConfig;
import coldfusion.ai.rag.content.SourceCapturingContentAggregator;
import coldfusion.log.CFLogs;
import coldfusion.monitor.Configuration;
import coldfusion.monitor.ai.GuardrailStat;
import coldfusion.monitor.ai.listeners.CFChatModelListener;
import coldfusion.runtime.Array;
import coldfusion.runtime.CFBoolean;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.Struct;
import coldfusion.util.RB;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import dev.langchain4j.agent.tool.ToolExecutionRequest;
import dev.langchain4j.data.message.TextContent;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.guardrail.GuardrailException;
import dev.langchain4j.http.client.HttpClientBuilder;
import dev.langchain4j.http.client.jdk.JdkHttpClientBuilder;
import dev.langchain4j.model.chat.listener.ChatModelListener;
import dev.langchain4j.model.chat.response.ChatResponseMetadata;
import dev.langchain4j.rag.content.Content;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.net.http.HttpClient;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AiUtils {

	private static final Pattern URL_PATTERN = Pattern.compile(
		"^(https?|ftp)://[^\\s/$.?#].[^\\s]*$"
	);

	/**
	 * One fixed-size pool per requested size, shared by every client configured with that size.
	 * Entries are only ever added, so pools live as long as the class.
	 */
	private static final Map<Integer, ExecutorService> HTTP_EXECUTOR_POOLS = new ConcurrentHashMap<>();

	/**
	 * Lets string values that hold raw newlines or tabs parse, which strict JSON rejects. Used for
	 * model output.
	 */
	private static final ObjectMapper JSON_MAPPER = new ObjectMapper()
			.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);

	/**
	 * Validates that a URL is well-formed and uses an allowed protocol (http, https, ftp).
	 *
	 * @param url The URL to validate
	 * @param exceptionMessage The message of exception in case the URL doesn't validate
	 * @throws IllegalArgumentException if the URL is null, empty, or invalid
	 */
	public static void validateUrl(String url, String exceptionMessage) {
		if (url == null || url.isEmpty() || !URL_PATTERN.matcher(url).matches()) {
			// The URL is appended directly to the message, so a null URL appears as "null".
			throw new IllegalArgumentException(exceptionMessage + url);
		}
	}

	/**
 	 * CFML often gives a {@link Struct}; some paths pass a plain {@link Map}, which is copied into a new Struct.
 	 */
	public static Struct normalizeToStruct(Object val) {
		if (val == null) {
			return null;
		}
		// Returns the same Struct instance, so later changes to the result also change the
		// caller's Struct.
		if (val instanceof Struct) {
			return (Struct) val;
		}
		// Shallow copy: keys become their toString(), null keys are dropped and values are shared.
		// Any other type yields null.
		if (val instanceof Map) {
			Struct result = new Struct();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) val).entrySet()) {
				if (entry.getKey() != null) {
					result.put(entry.getKey().toString(), entry.getValue());
				}
			}
			return result;
		}
		return null;
	}

	public static boolean empty(String msg) {
		if (msg == null || msg.isEmpty()) {
			return true;
		}
		return false;
	}

	public static Struct getMetadataInStruct(final ChatResponseMetadata chatResponseMetadata) {
		Struct metadata = new Struct();
		metadata.put("id", chatResponseMetadata.id());
		metadata.put("finish_reason", chatResponseMetadata.finishReason().toString());
		metadata.put("input_token", chatResponseMetadata.tokenUsage().inputTokenCount());
		metadata.put("output_token", chatResponseMetadata.tokenUsage().outputTokenCount());
		metadata.put("model_name", chatResponseMetadata.modelName());
		// The "sources" key appears only when the aggregator hands back a non-empty list.
		List<Content> contents = SourceCapturingContentAggregator.retrieveAndClear();
		if (contents != null && !contents.isEmpty()) {
			Array sources = convertContentsToSourceArray(contents);
			metadata.put("sources", sources);
			
		}
		return metadata;
	}

	private static Array convertContentsToSourceArray(List<Content> contents) {
		Array sources = new Array();
		for (Content content : contents) {
			Struct source = new Struct();
			TextSegment segment = content.textSegment();
			source.put("text", segment.text());
			Map<String, Object> meta = new HashMap<>(segment.metadata().toMap());
			// Internal score and id keys are lifted to top-level fields. Removal acts on a copy,
			// so the segment's own metadata is unchanged. The leftover metadata is added only when
			// non-empty.
			Object score = meta.remove("__cf_internal_score__");
			if (score != null) {
				source.put("score", score);
			}
			Object id = meta.remove("__cf_internal_id__");
			if (id != null) {
				source.put("id", id);
			}
			if (!meta.isEmpty()) {
				source.put("metadata", meta);
			}
			sources.add(source);
		}
		return sources;
	}

	public static List<Struct> getToolExecutionsInStruct(List<ToolExecutionRequest> toolExecutionRequests) {
		List<Struct> toolExecutionRequestStructList = new ArrayList<>();
		for (ToolExecutionRequest toolExecutionRequest : toolExecutionRequests) {
			Struct metadata = new Struct();
			metadata.put("id", toolExecutionRequest.id());
			metadata.put("name", toolExecutionRequest.name());
			metadata.put("arguments", toolExecutionRequest.arguments());
			toolExecutionRequestStructList.add(metadata);
		}
		return toolExecutionRequestStructList;
	}

	public static void validateString(String key, String strValue, String exceptionMessage) {
		if (strValue == null || strValue.trim().isEmpty()) {
			throw new AIExceptions.ChatModelConfigException(key, strValue, exceptionMessage);
		}
	}

	public static String formatProviderError(String messageTemplate, String providerName) {
		// The template gets exactly one argument, the provider name.
		return String.format(messageTemplate, providerName);
	}

	public static void validateStringWithProvider(String key, String strValue, String messageTemplate, String providerName) {
		// The message is formatted before the check, so a template needing more than one argument
		// throws even for a valid value.
		validateString(key, strValue, formatProviderError(messageTemplate, providerName));
	}

	public static Struct getStruct(String responseText) {
		
		// Every return path leaves a "message" key, which may be null only when responseText is
		// null.
		Struct response = new Struct();

		if (responseText == null) {
			response.put("message", null);
			return response;
		}

		// Try to extract and parse JSON from the response
		String jsonString = AssistantResponseEnvelopeJson.extractPayload(responseText);
		if (jsonString != null) {
			try {
				JsonNode rootNode = JSON_MAPPER.readTree(jsonString);

				// If aiMessage is missing or empty, return plain text
				JsonNode aiMessageNode = rootNode.path("aiMessage");
				// path() never returns null. A missing node, an empty object and a scalar
				// aiMessage all have size 0, so each falls back to the raw response.
				if (aiMessageNode == null || aiMessageNode.isEmpty()) {
					response.put("message", responseText);
					return response;
				}

				// Extract the 'text' field from 'aiMessage'
				JsonNode textNode = aiMessageNode.path("text");
				final String text;
				if (textNode.isObject() || textNode.isArray()) {
					// Convert JSON object or array to string
					text = textNode.toString();
				} else {
					// Handle as a simple string (including "null" literal)
					text = textNode.asText();
				}

				// If text is null or empty, return plain text
				if (text == null || text.isBlank()) {
					response.put("message", responseText);
					return response;
				}

				// Extract metadata and other fields
				String id = aiMessageNode.path("metadata").path("id").asText();
				// Read from the root "metadata", while the id comes from aiMessage.metadata. Both
				// are only logged; asInt() gives 0 when the path is missing.
				int inputTokens = rootNode.path("metadata").path("tokenUsage").path("inputTokenCount").asInt();

				// Print extracted values for verification
				CFLogs.SERVER_LOG.info("Extracted Text: " + text);
				response.put("message", text);
				CFLogs.SERVER_LOG.info("Extracted ID: " + id);
				CFLogs.SERVER_LOG.info("Input Tokens: " + inputTokens);

				// Extract tool execution requests
				JsonNode toolRequestsNode = rootNode.path("aiMessage").path("toolExecutionRequests");
				if (toolRequestsNode.isArray()) {
					List<Struct> toolRequestsList = new ArrayList<>();
					for (JsonNode toolRequest : toolRequestsNode) {
						Struct toolRequestStruct = new Struct();
						toolRequestStruct.put("id", toolRequest.path("id").asText());
						toolRequestStruct.put("name", toolRequest.path("name").asText());
						// asText() on an object node gives "", so arguments are kept only when the
						// JSON holds them as a string.
						toolRequestStruct.put("arguments", toolRequest.path("arguments").asText());
						toolRequestsList.add(toolRequestStruct);
					}
					response.put("toolExecutionRequests", toolRequestsList);
				}

			} catch (Exception e) {
				// Any failure in the block lands here, including ones after "message" was set.
				// Lenient recovery keeps only the text, so tool execution requests are dropped on
				// this path.
				String lenientText = AssistantResponseEnvelopeJson.lenientExtractAiMessageText(jsonString);
				if (lenientText != null && !lenientText.isBlank()) {
					CFLogs.SERVER_LOG.debug(
							"getStruct: full JSON parse failed (" + jsonString.length()
									+ " chars); recovered aiMessage.text via lenient parse. " + e.getMessage());
					response.put("message", lenientText);
					return response;
				}
				CFLogs.SERVER_LOG.info(
						"getStruct: JSON parse failed and lenient extract found no text ("
								+ jsonString.length() + " chars). " + e.getMessage());
				response.put("message", responseText);
				return response;
			}
		} else {
			CFLogs.SERVER_LOG.debug(
					"getStruct: no JSON object in response; using raw text (length "
							+ responseText.length() + ").");
			response.put("message", responseText);
		}

		return response;
	}

	/**
	 * Matches the text of the first TextContent inside a stringified UserMessage.
	 */
	private static final Pattern WRAPPED_USER_MESSAGE_TEXT =
			Pattern.compile("(?s)UserMessage\\s*\\{.*?TextContent\\s*\\{\\s*text\\s*=\\s*\"(.*?)\"\\s*\\}\\s*\\]");

	/**
	 * Upper bound on the length of error messages searched for embedded API error JSON; also the default persisted string length.
	 */
	private static final int MAX_ERROR_MSG_LENGTH = 10_000;

	public static String extractRawUserMessageText(UserMessage userMessage) {
		if (userMessage == null || userMessage.contents() == null) {
			return null;
		}
		// Only the first TextContent is examined; later ones are ignored. A message with no text
		// content gives null.
		for (dev.langchain4j.data.message.Content content : userMessage.contents()) {
			if (content instanceof TextContent) {
				return unwrapWrappedUserMessageText(((TextContent) content).text());
			}
		}
		return null;
	}

	private static String unwrapWrappedUserMessageText(String text) {
		if (text == null || text.isEmpty()) {
			return text;
		}
		// UserMessage.toString() has shape ... UserMessage { contents = [ TextContent { text = "..." } ] }
		Matcher matcher = WRAPPED_USER_MESSAGE_TEXT.matcher(text);
		if (matcher.find()) {
			return matcher.group(1);
		}
		return text;
	}

	/** Extracts aiMessage.text from wrapped JSON if present, else returns the input as-is. */
	public static String extractAiMessageText(String raw) {
		if (raw == null || raw.isEmpty()) {
			return raw;
		}
		String trimmed = raw.trim();
		// Only input that starts with '{' after trimming is parsed. On every fallback the
		// original, untrimmed string is returned.
		if (!trimmed.startsWith("{")) {
			return raw;
		}
		try {
			JsonNode root = JSON_MAPPER.readTree(trimmed);
			JsonNode textNode = root.path("aiMessage").path("text");
			// An object or array "text" is not serialised here, unlike getStruct; the raw input
			// comes back instead.
			if (textNode.isTextual()) {
				return textNode.asText();
			}
			return raw;
		} catch (JsonProcessingException e) {
			CFLogs.SERVER_LOG.debug("extractAiMessageText: JSON parse failed, returning raw text", e);
			return raw;
		}
	}

	/**
	 * Counts braces from the first '{' without tracking string literals, so a brace inside a JSON
	 * string shifts the count: in `err {"a":"}"} x` the result is `{"a":"}`. Only the first
	 * balanced region is returned; "x {a{b}c} y {d}" gives "{a{b}c}". An unbalanced text gives
	 * null.
	 */
	public static String extractJsonByBraceCounting(String text) {
		if (text == null) {
			return null;
		}
		
		int startIndex = text.indexOf('{');
		if (startIndex == -1) {
			return null;
		}
		
		int braceCount = 0;
		int endIndex = -1;
		
		for (int i = startIndex; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '{') {
				braceCount++;
			} else if (c == '}') {
				braceCount--;
			}
			
			if (braceCount == 0) {
				endIndex = i;
				break;
			}
		}
		
		if (endIndex == -1) {
			return null;
		}
		
		return text.substring(startIndex, endIndex + 1);
	}

	public static Map<String, Object> structToMap(Struct config) {
		Map<String, Object> configMap = new HashMap<>();

		// Keys are cast to String, so a non-String key throws ClassCastException. CFBoolean values
		// are unwrapped to their plain value.
		for(Object key : config.keySet()) {
			if(config.get(key) instanceof CFBoolean) {
				configMap.put((String)key, ((CFBoolean)config.get(key)).value);
				continue;
			}
			configMap.put((String)key, config.get(key));
		}
		return configMap;
	}

	// Extract System Message
	public static String getSystemMessage(Struct chatRequest) {
		// The value must be a String or absent; any other type fails the cast.
		return (String) chatRequest.getOrDefault("SYSTEMMESSAGE", "");
	}

	// Extract Chat Message
	public static String getChatMessage(Struct chatRequest) {
		if (!chatRequest.containsKey("USERMESSAGE")) {
			return ""; // No user message found
		}

		Object value = chatRequest.get("USERMESSAGE");

		// Case 1: USERMESSAGE is a simple String
		if (value instanceof String s) {
			return s == null ? "" : s.trim();
		}
		// Case 2: USERMESSAGE is a Struct containing "MESSAGE"
		else if (value instanceof Struct userMsgStruct && userMsgStruct.containsKey("MESSAGE")) {
			Object msg = userMsgStruct.get("MESSAGE");
			return msg != null ? msg.toString().trim() : "";
		}

		// If neither condition matches, return default value
		return "";
	}

	public static HttpClientBuilder createHttpClientBuilder(ChatModelConfig chatModelConfig) {
		if (chatModelConfig != null && chatModelConfig.getHttpClientBuilderConfig() != null) {
			HttpClient.Builder httpClientBuilder = HttpClient.newBuilder();

			// Proxy configuration
			if(chatModelConfig.getHttpClientBuilderConfig().getProxy() != null) {
				final ProxyConfig proxyConfig = chatModelConfig.getHttpClientBuilderConfig().getProxy();

				// The proxy is set only for a non-empty host with a positive port. Credentials
				// below are installed independently of that.
				if(!proxyConfig.getHost().isEmpty() && proxyConfig.getPort() > 0) {
					ProxySelector proxySelector = ProxySelector.of(new InetSocketAddress(proxyConfig.getHost(), proxyConfig.getPort()));
					httpClientBuilder.proxy(proxySelector);
				}

				if(proxyConfig.getUser() != null && !proxyConfig.getUser().isEmpty() && proxyConfig.getPass() != null && !proxyConfig.getPass().isEmpty()) {
					Authenticator authenticator = new Authenticator() {
						@Override
						protected PasswordAuthentication getPasswordAuthentication() {
							// Answers only proxy challenges. Returning null for server challenges
							// keeps the proxy credentials from being sent to the target host.
							if (getRequestorType() == RequestorType.PROXY) {
								return new PasswordAuthentication(proxyConfig.getUser(), proxyConfig.getPass().toCharArray());
							}
							return null;
						}
					};
					httpClientBuilder.authenticator(authenticator);
				}
			}

			// Thread pool configuration
			if (chatModelConfig.getHttpClientBuilderConfig().getExecutorPool() != null) {
				int poolSize = chatModelConfig.getHttpClientBuilderConfig().getExecutorPool().getSize();
				// A size of zero or less makes Executors.newFixedThreadPool throw
				// IllegalArgumentException. The first config asking for a given size creates that
				// pool; later configs with the same size reuse it.
				httpClientBuilder.executor(HTTP_EXECUTOR_POOLS.computeIfAbsent(poolSize, Executors::newFixedThreadPool));
			}

			return new JdkHttpClientBuilder().httpClientBuilder(httpClientBuilder);
		} else {
			// Without any builder config, neither proxy nor executor settings apply.
			return new JdkHttpClientBuilder(); // Default HttpClient if no config is provided
		}
	}

	/**
	 * Helper method to apply common basic configuration (baseUrl, apiKey, modelName).
	 * Reduces code duplication across AI service builders.
	 *
	 * @param config       The ChatModelConfig containing the configuration
	 * @param baseUrlSetter Consumer for setting baseUrl
	 * @param apiKeySetter  Consumer for setting apiKey
	 * @param modelNameSetter Consumer for setting modelName
	 * @param listenersConsumer Consumer for adding ChatModelListener
	 */
	public static void applyBasicConfiguration(ChatModelConfig config,
	                                          java.util.function.Consumer<String> baseUrlSetter,
	                                          java.util.function.Consumer<String> apiKeySetter,
	                                          java.util.function.Consumer<String> modelNameSetter,
	                                          java.util.function.Consumer<List<ChatModelListener>> listenersConsumer) {
		if (config == null) return;

		// Null or empty strings are skipped, so the provider builder keeps its own default.
		if (baseUrlSetter != null && !empty(config.getBaseUrl())) {
			baseUrlSetter.accept(config.getBaseUrl());
		}

		if (apiKeySetter != null && !empty(config.getApiKey())) {
			apiKeySetter.accept(config.getApiKey());
		}

		if (modelNameSetter != null && !empty(config.getModelName())) {
			modelNameSetter.accept(config.getModelName());
		}

		// Runs even when config fields are empty. When AI metrics are on, listenersConsumer must
		// be non-null.
		registerChatModelListener(listenersConsumer);
	}

	/**
	 * Helper method to apply common core parameters (temperature, topP, maxTokens, etc.).
	 * These parameters are shared across all providers.
	 *
	 * @param config            The ChatModelConfig containing the configuration
	 * @param temperatureSetter Consumer for setting temperature
	 * @param topPSetter        Consumer for setting topP
	 * @param maxTokensSetter   Consumer for setting maxTokens
	 * @param stopSetter        Consumer for setting stop sequences
	 * @param seedSetter        Consumer for setting seed
	 * @param timeoutSetter     Consumer for setting timeout
	 * @param logRequestsSetter  Consumer for setting logRequests
	 * @param logResponsesSetter Consumer for setting logResponses
	 * @param maxRetriesSetter   Consumer for setting maxRetries
	 */
	public static void applyCoreParameters(ChatModelConfig config,
	                                       java.util.function.Consumer<Double> temperatureSetter,
	                                       java.util.function.Consumer<Double> topPSetter,
	                                       java.util.function.Consumer<Integer> maxTokensSetter,
	                                       java.util.function.Consumer<List<String>> stopSetter,
	                                       java.util.function.Consumer<Integer> seedSetter,
	                                       java.util.function.Consumer<Duration> timeoutSetter,
	                                       java.util.function.Consumer<Boolean> logRequestsSetter,
	                                       java.util.function.Consumer<Boolean> logResponsesSetter,
	                                       java.util.function.Consumer<Integer> maxRetriesSetter) {
		if (config == null) return;

		if (temperatureSetter != null && config.getTemperature() != null) {
			temperatureSetter.accept(config.getTemperature());
		}

		if (topPSetter != null && config.getTopP() != null) {
			topPSetter.accept(config.getTopP());
		}

		if (maxTokensSetter != null && config.getMaxTokens() != null) {
			maxTokensSetter.accept(config.getMaxTokens());
		}

		if (stopSetter != null && config.getStop() != null) {
			stopSetter.accept(config.getStop());
		}

		if (seedSetter != null && config.getSeed() != null) {
			seedSetter.accept(config.getSeed());
		}

		if (timeoutSetter != null && config.getTimeout() != null) {
			// Converted to whole seconds through intValue(), so any fractional part is dropped.
			timeoutSetter.accept(Duration.ofSeconds(config.getTimeout().intValue()));
		}

		// Both log flags are forwarded whenever their setter is given, unlike the other
		// parameters, which skip null values.
		if (logRequestsSetter != null) {
			logRequestsSetter.accept(config.isLogRequests());
		}

		if (logResponsesSetter != null) {
			logResponsesSetter.accept(config.isLogResponses());
		}

		if (maxRetriesSetter != null && config.getMaxRetries() != null) {
			maxRetriesSetter.accept(config.getMaxRetries());
		}
	}

	/**
	 * Helper method to apply penalty parameters (repeatPenalty, presencePenalty).
	 *
	 * @param config              The ChatModelConfig containing the configuration
	 * @param repeatPenaltySetter Consumer for setting repeatPenalty
	 * @param presencePenaltySetter Consumer for setting presencePenalty
	 */
	public static void applyPenaltyParameters(ChatModelConfig config,
	                                          java.util.function.Consumer<Double> repeatPenaltySetter,
	                                          java.util.function.Consumer<Double> presencePenaltySetter) {
		if (config == null) return;

		if (repeatPenaltySetter != null && config.getRepeatPenalty() != null) {
			repeatPenaltySetter.accept(config.getRepeatPenalty());
		}

		if (presencePenaltySetter != null && config.getPresencePenalty() != null) {
			presencePenaltySetter.accept(config.getPresencePenalty());
		}
	}

	/**
	 * Helper method to apply response format configuration.
	 * Supports "JSON" and "TEXT".
	 *
	 * @param config       The ChatModelConfig containing the responseFormat
	 * @param formatString The response format string ("JSON" or "TEXT")
	 * @param jsonSetter   Runnable to set JSON mode
	 * @param textSetter   Runnable to set TEXT mode
	 * @param providerName Name of the provider for error messages
	 */
	public static void applyResponseFormat(ChatModelConfig config, String formatString,
	                                      Runnable jsonSetter, Runnable textSetter,
	                                      String providerName) {
		if (config == null || AiUtils.empty(formatString)) {
			return;
		}

		// Matching is exact and case-sensitive: "json" is not accepted. Unknown values only log a
		// warning and leave the builder unchanged.
		if ("JSON".equals(formatString)) {
			if (jsonSetter != null) {
				jsonSetter.run();
			}
		} else if ("TEXT".equals(formatString)) {
			if (textSetter != null) {
				textSetter.run();
			}
		} else {
			CFLogs.SERVER_LOG.warn("Invalid response format for " + providerName + ": " + config.getResponseFormat() +
			          ". Supported values are '" + "JSON".toLowerCase() + "' or '" + "TEXT".toLowerCase() + "'.");
		}
	}

	/**
	 * Helper method to validate date format (YYYY-MM-DD or YYYY-MM-DD-preview).
	 * Logs warnings for invalid formats but doesn't fail.
	 *
	 * @param value        The date string to validate
	 * @param paramName    Name of the parameter for error messages
	 * @param allowPreview Whether to allow "-preview" suffix
	 * @param providerName Name of the provider for error messages
	 */
	public static void validateDateFormat(String value, String paramName, boolean allowPreview, String providerName) {
		if (AiUtils.empty(value)) {
			return; // Null or empty is valid (optional parameter)
		}

		// Pattern: YYYY-MM-DD or YYYY-MM-DD-preview
		String pattern = allowPreview
				? "\\d{4}-\\d{2}-\\d{2}(-preview)?"
				: "\\d{4}-\\d{2}-\\d{2}";

		String expectedFormat = allowPreview
				? "YYYY-MM-DD or YYYY-MM-DD-preview"
				: "YYYY-MM-DD";

		// Checks shape only, so "2024-13-45" passes. matches() requires the whole string to fit.
		if (!value.matches(pattern)) {
			CFLogs.SERVER_LOG.warn(providerName + " '" + paramName + "' format may be invalid: " + value +
			          ". Expected format: " + expectedFormat + " (e.g., 2024-02-01" +
			          (allowPreview ? " or 2024-02-01-preview" : "") + ")");
		}
	}

	/**
	 * Helper method to validate topK parameter (common validation logic).
	 * Logs warnings for unusually high values but doesn't fail.
	 * Only fails for non-positive values.
	 *
	 * @param topK         The topK value to validate
	 * @param typicalMax   Typical maximum value (for warning threshold)
	 * @param providerName Name of the provider for error messages
	 */
	public static void validateTopK(Integer topK, int typicalMax, String providerName) {
		if (topK == null) {
			return; // Null is valid (optional parameter)
		}
		// Must be positive
		if (topK <= 0) {
			throw new AIExceptions.ChatModelConfigException("TOPK", String.valueOf(topK),
					providerName + " 'topK' parameter must be a positive integer. Provided: " + topK);
		}
		// Typical range check (warn but don't fail)
		if (topK > typicalMax) {
			CFLogs.SERVER_LOG.warn(providerName + " 'topK' value is unusually high: " + topK +
					". Typical range is 1-" + typicalMax + ". This may affect response quality.");
		}
	}

	/**
	 * Helper method to validate string length with provider-specific error messages.
	 *
	 * @param value        The string value to validate
	 * @param paramName    Name of the parameter for error messages
	 * @param maxLength    Maximum allowed length
	 * @param providerName Name of the provider for error messages
	 */
	public static void validateStringLength(String value, String paramName, int maxLength, String providerName) {
		if (AiUtils.empty(value)) {
			return; // Null or empty is valid (optional parameter)
		}
		// Length counts UTF-16 code units, so a character outside the Basic Multilingual Plane
		// counts as two.
		if (value.length() > maxLength) {
			throw new AIExceptions.ChatModelConfigException(paramName, value,
					providerName + " '" + paramName + "' parameter must not exceed " + maxLength +
							" characters. Provided length: " + value.length());
		}
	}

	/**
	 * Helper method to validate logitBias map (common validation logic).
	 * Checks that keys are numeric token IDs (non-negative integers) and values are integers between -100 and 100.
	 *
	 * @param logitBias    The logit bias map to validate
	 * @param providerName Name of the provider for error messages
	 */
	public static void validateLogitBias(Map<?, ?> logitBias, String providerName) {
		if (logitBias == null || logitBias.isEmpty()) {
			return;
		}
		for (Map.Entry<?, ?> entry : logitBias.entrySet()) {
			// Validate key is numeric (token ID)
			int keyInt;
			try {
				// Keys go through toString(), so both 50256 and "50256" are accepted, while "1.0"
				// is rejected.
				keyInt = Integer.parseInt(entry.getKey().toString());
			} catch (NumberFormatException e) {
				throw new AIExceptions.ChatModelConfigException("LOGITBIAS", String.valueOf(entry.getKey()),
						providerName + " 'logitBias' keys must be numeric token IDs (String representation of integers), invalid key: " + entry.getKey());
			}
			if (keyInt < 0) {
				throw new AIExceptions.ChatModelConfigException("LOGITBIAS", String.valueOf(keyInt),
						providerName + " 'logitBias' token IDs must be non-negative integers");
			}
			// Validate value is an integer between -100 and 100
			int value;
			try {
				// Values also go through toString(), so a Double such as 5.0 ("5.0") is rejected
				// like "abc". A null value is caught as NullPointerException and reported as an
				// invalid bias.
				value = Integer.parseInt(entry.getValue().toString());
			} catch (NumberFormatException | NullPointerException e) {
				throw new AIExceptions.ChatModelConfigException("LOGITBIAS", String.valueOf(entry.getValue()),
						providerName + " 'logitBias' values must be integers between -100 and 100. " +
								"Token " + keyInt + " has invalid bias: " + entry.getValue());
			}
			if (value < -100 || value > 100) {
				throw new AIExceptions.ChatModelConfigException("LOGITBIAS", String.valueOf(value),
						providerName + " 'logitBias' values must be integers between -100 and 100. " +
								"Token " + keyInt + " has invalid bias: " + value);
			}
		}
	}

	/**
	 * Helper method to validate integer parameter range.
	 *
	 * @param value        The integer value to validate
	 * @param paramName    Name of the parameter for error messages
	 * @param min          Minimum allowed value (inclusive)
	 * @param max          Maximum allowed value (inclusive)
	 * @param providerName Name of the provider for error messages
	 */
	public static void validateIntegerRange(Integer value, String paramName, int min, int max, String providerName) {
		if (value == null) {
			return; // Null is valid (optional parameter)
		}
		// Both bounds are inclusive.
		if (value < min || value > max) {
			throw new AIExceptions.ChatModelConfigException(paramName, String.valueOf(value),
					providerName + " '" + paramName + "' must be between " + min + " and " + max +
							". Provided: " + value);
		}
	}

	/**
	 * Helper method to validate double parameter range.
	 *
	 * @param value        The double value to validate
	 * @param paramName    Name of the parameter for error messages
	 * @param min          Minimum allowed value (inclusive)
	 * @param max          Maximum allowed value (inclusive)
	 * @param providerName Name of the provider for error messages
	 */
	public static void validateDoubleRange(Double value, String paramName, double min, double max, String providerName) {
		if (value == null) {
			return; // Null is valid (optional parameter)
		}
		if (value < min || value > max) {
			throw new AIExceptions.ChatModelConfigException(paramName, String.valueOf(value),
					providerName + " '" + paramName + "' must be between " + min + " and " + max +
							". Provided: " + value);
		}
	}

	/**
	 * Safely extracts a string value from a Struct.
	 * Returns null if the key doesn't exist, the value is null, or the lookup fails.
	 *
	 * @param struct The Struct to extract from
	 * @param key    The key to look up
	 * @return The string value, or null if not found
	 */
	public static String getStringValue(Struct struct, String key) {
		// Any lookup failure, including a null struct, yields null.
		try {
			Object value = struct.get(key);
			return value != null ? value.toString() : null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Generates a default schema name based on the current timestamp.
	 * Format: Schema_[timestamp in milliseconds]
	 *
	 * @return Default schema name (e.g., "Schema_1735123456789")
	 */
	public static String generateDefaultSchemaName() {
		// Two calls within the same millisecond give the same name.
		return "Schema_" + System.currentTimeMillis();
	}

	/**
	 * Retrieves a localized message from the resource bundle.
	 * Delegates to RB.getString(AiUtils.class, key) or RB.getString(AiUtils.class, key, params...).
	 *
	 * @param key    The message key to look up
	 * @param params Optional parameters for formatting the message (positional placeholders {0}, {1}, etc.)
	 * @return The localized message, or the key wrapped in '!' if loading fails
	 */
	public static String getLocalizedMessage(String key, Object... params) {
		try {
			// Dispatches on argument count to the matching RB.getString overload; six or more
			// arguments pass the array itself.
			if (params == null || params.length == 0) {
				return RB.getString(AiUtils.class, key);
			} else if (params.length == 1) {
				return RB.getString(AiUtils.class, key, params[0]);
			} else if (params.length == 2) {
				return RB.getString(AiUtils.class, key, params[0], params[1]);
			} else if (params.length == 3) {
				return RB.getString(AiUtils.class, key, params[0], params[1], params[2]);
			} else if (params.length == 4) {
				return RB.getString(AiUtils.class, key, params[0], params[1], params[2], params[3]);
			} else if (params.length == 5) {
				return RB.getString(AiUtils.class, key, params[0], params[1], params[2], params[3], params[4]);
			} else {
				// For 6+ parameters, use the Object[] version
				return RB.getString(AiUtils.class, key, params);
			}
		} catch (Exception e) {
			// Fallback: return the key wrapped in '!' if message loading fails
			CFLogs.SERVER_LOG.warn("Failed to load localized message for key: " + key + ", using key as fallback");
			return "!" + key + "!";
		}
	}

	/**
	 * Registers a CFChatModelListener with a list builder if AI monitoring is enabled
	 * Centralizes the monitoring enable check logic
	 *
	 * @param listenersConsumer A consumer that accepts the list of listeners
	 */
	public static void registerChatModelListener(java.util.function.Consumer<List<ChatModelListener>> listenersConsumer) {
		// Check if AI monitoring is enabled
		if (!Configuration.INSTANCE.getMonitorSettings().getAdvancedMonitoring().isAiMetrics()) {
			return;
		}

		// Each call creates a new listener in a one-element immutable list.
		listenersConsumer.accept(java.util.Collections.singletonList(new CFChatModelListener()));
		CFLogs.SERVER_LOG.debug("ChatModelListener registered for AI monitoring");
	}

	/**
	 * Fills startTime, endTime, and durationMs on a guardrail stat.
	 * When {@code exceptionDuration} is non-null, the window {@code [endTime - durationMs, endTime]} is used;
	 * otherwise only {@code startTime = contextTimestamp} is set.
	 *
	 * @param exceptionDuration duration of the guarded block, or null when unknown
	 * @param contextTimestamp  timestamp used as start time when the duration is unknown
	 * @param stat              the stat to populate
	 */
	public static void applyGuardrailTiming(Duration exceptionDuration, long contextTimestamp, GuardrailStat stat) {
		// The start time is derived backwards from now. For a 250 ms duration with now = 10_000,
		// end is 10_000 and start is 9_750. Without a duration, only the start is set; end and
		// duration stay untouched.
		if (exceptionDuration != null) {
			long durationMs = exceptionDuration.toMillis();
			long endTime = System.currentTimeMillis();
			stat.setEndTime(endTime);
			stat.setStartTime(endTime - durationMs);
			stat.setDurationMs(durationMs);
		} else {
			stat.setStartTime(contextTimestamp);
		}
	}

	/**
	 * Generates a unique AI Service tracing ID using the format "ai_{uuid}"
	 */
	public static String generateAIServiceId() {
		return "ai_" + getShortUUID();
	}

	/**
	 * Generates a unique LLM Call tracing ID using the format "llm_{uuid}"
	 */
	public static String generateLLMCallId() {
		return "llm_" + getShortUUID();
	}

	/**
	 * Generates a unique Tool Execution tracing ID using the format "tool_{uuid}"
	 */
	public static String generateToolExecutionId() {
		return "tool_" + getShortUUID();
	}

	/**
	 * Generates a unique Guardrail tracing ID using the format "guard_{uuid}"
	 */
	public static String generateGuardrailId() {
		return "guard_" + getShortUUID();
	}

	/**
	 * Generates a unique RAG Phase tracing ID using the format "phase_{uuid}"
	 */
	public static String generateRAGPhaseId() {
		return "phase_" + getShortUUID();
	}

	/**
	 * Generates a unique MCP Client Call tracing ID using the format "mcp_{uuid}"
	 */
	public static String generateMCPClientCallId() {
		return "mcp_" + getShortUUID();
	}

	/**
	 * Generates a unique MCP Server Call tracing ID using the format "mcp_srv_{uuid}"
	 */
	public static String generateMCPServerCallId() {
		return "mcp_srv_" + getShortUUID();
	}

	/**
	 * Generates a 12-character UUID prefix (without hyphens)
	 */
	private static String getShortUUID() {
		// After hyphens are removed a UUID has 32 hex digits, so the length must be at most 32.
		// Only the first 12 digits are all random; digit 13 is the fixed version digit.
		return UUID.randomUUID().toString().replace("-", "").substring(0, AIConstants.MONITORING_ID_LENGTH);
	}

	/**
	 * Extracts operation type from method name
	 * @param methodName Method name to extract operation from
	 * @return "chat", "ask", "ingest", "unknown" for null, or the method name itself otherwise
	 */
	public static String extractOperation(String methodName) {
		if (methodName == null) return "unknown";
		String lowerName = methodName.toLowerCase();
		// Checked in order on the lowercased name, so "chatAsk" gives "chat" and "runTask" gives
		// "ask". Unmatched names are returned in their original case.
		if (lowerName.contains("chat")) return "chat";
		if (lowerName.contains("ask")) return "ask";
		if (lowerName.contains("ingest")) return "ingest";
		return methodName;
	}

	/**
	 * Checks if AI monitoring is enabled.
	 * @return true to enable monitoring, false otherwise
	 */
	public static boolean isMonitoringEnabled() {
		try {
			return Configuration.INSTANCE.getMonitorSettings().getAdvancedMonitoring().isAiMetrics();
		} catch (Exception e) {
			// Any configuration failure disables monitoring.
			return false;
		}
	}

	/**
	 * Checks if AI input/output persistence is enabled.
	 * @return true to enable persisting input/output
	 */
	public static boolean shouldPersistInputOutput() {
		try {
			return Configuration.INSTANCE.getMonitorSettings().getAdvancedMonitoring().isAiPersistInputOutput();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Gets the maximum length for persisted strings.
	 * @return Max length for persisted strings
	 */
	public static int getPersistedStringMaxLength() {
		try {
			return Configuration.INSTANCE.getMonitorSettings().getAdvancedMonitoring().getAiPersistedStringMaxLength();
		} catch (Exception e) {
			// Falls back to the same 10,000 limit used for error-message scanning.
			return MAX_ERROR_MSG_LENGTH;
		}
	}

	/**
	 * Extracts a clean, user-friendly message from raw API error JSON, e.g.
	 * {"error":{"code":503,"message":"High demand...","status":"UNAVAILABLE"}}
	 *
	 * @param rawMessage The raw exception message which may contain embedded JSON
	 * @return Cleaned message if JSON pattern found, null otherwise
	 */
	public static String extractApiErrorMessage(String rawMessage) {
		// Messages longer than the cap are not scanned at all.
		if (rawMessage == null || rawMessage.isBlank() || rawMessage.length() > MAX_ERROR_MSG_LENGTH) {
			return null;
		}

		String jsonString = extractJsonByBraceCounting(rawMessage);
		if (jsonString == null) {
			return null;
		}

		try {
			// A fresh default mapper, not JSON_MAPPER, so raw control characters inside strings
			// fail the parse here and the method returns null.
			JsonNode root = new ObjectMapper().readTree(jsonString);

			// Pattern: {"error": {"message": "..."}}
			JsonNode errorNode = root.path("error");
			// A nested error.message takes precedence over a top-level message. Non-text values
			// are ignored.
			if (errorNode.isObject()) {
				JsonNode msgNode = errorNode.path("message");
				if (msgNode.isTextual()) {
					return msgNode.asText();
				}
			}

			// Pattern: {"message": "..."} -- top-level message field
			JsonNode msgNode = root.path("message");
			if (msgNode.isTextual()) {
				return msgNode.asText();
			}

			return null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Builds a user-facing runtime error detail for a thrown {@link Throwable}. Returns
	 * {@code fallbackMessage} when {@code e} is null. Otherwise checks {@code e} and its
	 * {@code cause} (one level), and for the first non-null, non-blank message found, returns:
	 * <ul>
	 *   <li>the cleaned message extracted by {@link #extractApiErrorMessage(String)} (when the
	 *       raw message embeds a structured API error JSON), or</li>
	 *   <li>the raw message verbatim.</li>
	 * </ul>
	 * If no message is found, falls back to a readable form of the cause's class name, or of
	 * {@code e}'s class name when there is no cause (e.g. {@code "Malformed Parameters"} from
	 * {@code MalformedParametersException}).
	 *
	 * @param e               The throwable to inspect; may be null.
	 * @param fallbackMessage Returned when {@code e} is null.
	 * @return A user-facing detail string.
	 */
	public static String resolveRuntimeErrorDetail(Throwable e, String fallbackMessage) {
		if (e == null) {
			return fallbackMessage;
		}
		String detail = extractDetailFromMessage(e.getMessage());
		if (detail != null) {
			return detail;
		}
		// Only one level of cause is examined. When a cause exists, its class name is used even if
		// the outer exception has a non-blank message… only a blank one reaches here.
		Throwable cause = e.getCause();
		if (cause != null) {
			detail = extractDetailFromMessage(cause.getMessage());
			if (detail != null) {
				return detail;
			}
			return humanReadableClassName(cause);
		}
		return humanReadableClassName(e);
	}

	/**
	 * Returns the API error message embedded in {@code message} if any, otherwise {@code message} itself;
	 * null for a null or blank message.
	 */
	private static String extractDetailFromMessage(String message) {
		if (message == null || message.isBlank()) {
			return null;
		}
		String extracted = extractApiErrorMessage(message);
		return extracted != null ? extracted : message;
	}

	/**
	 * Best-effort human-readable form of a throwable's class name:
	 * strips the trailing {@code "Exception"} suffix and inserts spaces before
	 * inner uppercase letters (so {@code "MalformedParametersException"} becomes
	 * {@code "Malformed Parameters"}).
	 */
	private static String humanReadableClassName(Throwable e) {
		String simpleName = e.getClass().getSimpleName();
		// "NullPointerException" gives "Null Pointer" and "IOException" stays "IO". A class named
		// just "Exception", or an anonymous class, gives "".
		String cleaned = simpleName.replaceAll("Exception$", "");
		return cleaned.replaceAll("([a-z])([A-Z])", "$1 $2");
	}

	/**
	 * Captures the text after "failed with this message:" in LangChain4j guardrail error messages.
	 */
	private static final Pattern LANGCHAIN_GUARDRAIL_DETAIL_PATTERN = Pattern.compile(
			"(?is).*?failed\\s+with\\s+this\\s+message\\s*:\\s*(.*)");

	/**
	 * Lookbehind stops a match from starting inside a longer dotted or word token, so only whole
	 * names are replaced; "failed in com.acme.guard.MyGuardrail" becomes "failed in [redacted]".
	 * At least one lowercase segment must come before the capitalised class segment.
	 */
	private static final Pattern LIKELY_JAVA_QUALIFIED_TYPE = Pattern.compile(
			// Multi-segment dotted name whose leading segments are lowercase and final class segment is UpperCamel,
			// e.g. com.acme.guard.MyGuardrail.
			"(?<![\\w.])(?:[a-z][a-z0-9_]*\\.)+[A-Z][a-zA-Za-z0-9_]*\\b");

	/**
	 * Returns the trimmed text after "failed with this message:" when present; otherwise the trimmed message
	 * with likely Java qualified type names replaced by {@code [redacted]}. Empty for a null or blank message.
	 */
	public static String extractLangChainGuardrailFailureDetail(String message) {
		if (message == null || message.isBlank()) {
			return "";
		}
		String trimmed = message.trim();
		Matcher detail = LANGCHAIN_GUARDRAIL_DETAIL_PATTERN.matcher(trimmed);
		// When the marker is found, the text after it is returned without redaction.
		if (detail.matches()) {
			return detail.group(1).trim();
		}
		return redactLikelyJavaQualifiedNames(trimmed);
	}

	private static String redactLikelyJavaQualifiedNames(String message) {
		return LIKELY_JAVA_QUALIFIED_TYPE.matcher(message).replaceAll("[redacted]");
	}

	/**
	 * Walks the cause chain and returns the first {@link GuardrailException}, or null if there is none.
	 */
	public static Throwable findLangChainGuardrailThrowable(Throwable e) {
		// Starts with e itself. A null e gives null.
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof GuardrailException) {
				return t;
			}
		}
		return null;
	}

	/**
	 * Normalized chat-request failure line when LangChain4j guardrail validation failed.
	 * Uses {@link LLMServiceHelper}'s {@code chatRequestFailedGuardrail} message, then the extracted guard detail
	 * and the guardrail log suffix.
	 */
	private static String langChainGuardrailFailureLine(Throwable g, String guardrailLogSuffix) {
		// The three parts are joined with no separator between them.
		return RB.getString(LLMServiceHelper.class, "chatRequestFailedGuardrail")
				+ extractLangChainGuardrailFailureDetail(g.getMessage())
				+ guardrailLogSuffix;
	}

	/**
	 * Single server log message for a failed AI chat execution: LangChain guardrail normalization when the cause chain
	 * contains {@link GuardrailException}; otherwise generic phase text plus {@code e.getMessage()}.
	 */
	public static String buildAiChatServerLogMessage(Throwable e, String genericMsg, String guardrailLogSuffix) {
		Throwable g = findLangChainGuardrailThrowable(e);
		if (g != null) {
			return langChainGuardrailFailureLine(g, guardrailLogSuffix);
		}
		// e must be non-null here. The suffix is appended with no separating space.
		return genericMsg + " " + e.getMessage() + guardrailLogSuffix;
	}

	/**
	 * Builds the NeoException for a failed AI service chat: guardrail types when a LangChain {@link GuardrailException}
	 * is in the cause chain, otherwise {@link AIExceptions.AIServiceConfigException} with
	 * {@link #resolveRuntimeErrorDetail(Throwable, String)} as detail.
	 *
	 * @param genericMsg fallback detail passed to {@link #resolveRuntimeErrorDetail(Throwable, String)}
	 */
	public static NeoException newAiChatFailureException(Throwable e, String genericMsg, String guardrailDirection,
			String guardrailCfcPathWebRelative) {
		Throwable g = findLangChainGuardrailThrowable(e);
		if (g == null) {
			return new AIExceptions.AIServiceConfigException(resolveRuntimeErrorDetail(e, genericMsg));
		}
		// Built with an empty suffix, so the exception text carries none of the log suffix.
		return new AIExceptions.AIServiceGuardrailException(langChainGuardrailFailureLine(g, ""),
				guardrailDirection, guardrailCfcPathWebRelative);
	}
}
