/*
 * Exposes a CFC's remote methods as tools and invokes them with JSON arguments. A path is resolved
 * to a TemplateProxy through CfcPathResolver. When caching is on, the proxy is kept per path in a
 * shared static cache, next to a per-path list of exposed method names, and clearCache evicts both
 * together. Invocation first maps a JSON object onto the method's declared parameters by
 * case-insensitive name, rejecting missing required or unknown names, and converts JSON values
 * into Java scalars, arrays and maps. It then calls the method under the current FusionContext's
 * page context. When the parameter metadata cannot be found, the arguments fall back to the JSON
 * object's own entry order.
 */
package coldfusion.ai.mcp.server.tools;

import coldfusion.ai.AIExceptions;
import coldfusion.ai.AiUtils;
import coldfusion.ai.mcp.utils.UdfInvocationUtil;
import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.UDFMethod;
import coldfusion.util.Key;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CfcIntrospector {

	/**
	 * getAccess() value that both getAllMethods and validateRemoteAccess require before a method
	 * is treated as exposable.
	 */
	private static final int ACCESS_REMOTE = 3;

	
	/**
	 * Resolved proxies keyed by the exact cfcPath string and shared across threads; a path that
	 * resolves to null leaves no entry, because computeIfAbsent records no mapping for a null
	 * result, so it is resolved again on the next call.
	 */
	private static final Map<String, TemplateProxy> templateCache = new ConcurrentHashMap<>();
	
	
	/**
	 * Remote method names per cfcPath, filled only by getAllMethods with caching on; the list is
	 * copied both when stored and when read, so callers never hold the cached list itself.
	 */
	private static final Map<String, List<String>> methodCache = new ConcurrentHashMap<>();

	
	/**
	 * Keeps only methods whose access equals ACCESS_REMOTE. With caching on, a hit returns a copy
	 * without touching the proxy. An unresolvable path returns an empty list that is not cached,
	 * while a resolved CFC whose getMethods() is null caches an empty list. Any failure, including
	 * one from resolution, is logged and rethrown as an introspection exception.
	 */
	public static List<String> getAllMethods(String cfcPath, boolean cachingEnabled) {
		if (cachingEnabled) {
			List<String> cachedMethods = methodCache.get(cfcPath);
			if (cachedMethods != null) {
				return new ArrayList<>(cachedMethods); 
			}
		}

		List<String> methods = new ArrayList<>();

		try {
			TemplateProxy template = getTemplateProxy(cfcPath, cachingEnabled);
			if (template == null) {
				return methods;
			}

			List<UDFMethod> allMethods = template.getMethods();
			if (allMethods != null) {
				CFLogs.SERVER_LOG.debug("MCP CFC Introspector: Found " + allMethods.size() + " total methods in CFC: " + cfcPath);

				for (UDFMethod udfMethod : allMethods) {
					String methodName = udfMethod.getName();
					int access = udfMethod.getAccess();
					if (access != ACCESS_REMOTE) {
						CFLogs.SERVER_LOG.debug("MCP CFC Introspector: Skipping method '" + methodName + "' - not remote (must be 'remote' to be exposed as MCP tool)");
						continue; 
					}
					methods.add(methodName);
					CFLogs.SERVER_LOG.debug("MCP CFC Introspector: Added method '" + methodName + "' as MCP tool");
				}

				CFLogs.SERVER_LOG.info("MCP CFC Introspector: Exposed " + methods.size() + " methods as MCP tools from CFC: " + cfcPath);
			}

			if (cachingEnabled) {
				methodCache.put(cfcPath, new ArrayList<>(methods));
			}

			return methods;

		} catch (Throwable e) {
			CFLogs.SERVER_LOG.error(e);
			throw new AIExceptions.MCPCFCIntrospectionException(AiUtils.getLocalizedMessage("mcp.cfc.error.getmethods", cfcPath, e.getMessage()), e);
		}
	}
	
	public static List<String> getAllMethods(String cfcPath) {
		return getAllMethods(cfcPath, true);
	}
	
	/**
	 * With caching on, a non-null proxy is resolved once and reused until clearCache; with caching
	 * off, every call resolves again and the cache is neither read nor written.
	 */
	public static TemplateProxy getTemplateProxy(String cfcPath, boolean cachingEnabled) {
		if (cachingEnabled) {
			return templateCache.computeIfAbsent(cfcPath, path -> CfcPathResolver.resolveToTemplateProxy(path));
		} else {
			return CfcPathResolver.resolveToTemplateProxy(cfcPath);
		}
	}
	
	public static TemplateProxy getTemplateProxy(String cfcPath) {
		return getTemplateProxy(cfcPath, true);
	}

	public static Object invokeMethod(String cfcPath, String methodName, Object[] args) throws Throwable {
		return invokeMethod(cfcPath, methodName, args, true);
	}

	/**
	 * Args are positional, as built by validateAndConvertParameters. A missing proxy,
	 * FusionContext or page context throws before anything runs; otherwise
	 * UdfInvocationUtil.withPage wraps the call with the CFC's page, and the method runs against
	 * the current thread's page context.
	 */
	public static Object invokeMethod(String cfcPath, String methodName, Object[] args, boolean cachingEnabled) throws Throwable {
		TemplateProxy template = getTemplateProxy(cfcPath, cachingEnabled);
		if (template == null) {
			CFLogs.SERVER_LOG.error(AiUtils.getLocalizedMessage("mcp.cfc.error.templateproxy", cfcPath));
			throw new AIExceptions.MCPTemplateProxyCreationException(cfcPath);
		}

		FusionContext fusionContext = FusionContext.getCurrent();
		if (fusionContext != null && fusionContext.pageContext != null) {
		    return UdfInvocationUtil.withPage(
		            template.page,
		            () -> template.invoke(methodName, args, fusionContext.pageContext)
		        );
		}
		else {
			CFLogs.SERVER_LOG.error(AiUtils.getLocalizedMessage("mcp.cfc.error.fusioncontext"));
			throw new AIExceptions.MCPFusionContextNotAvailableException();
		}
	}

	public static Object invokeMethodWithArguments(String cfcPath, String methodName, JsonObject arguments)
			throws AIExceptions.MCPCfcMethodExecutionException, Throwable {
		return invokeMethodWithArguments(cfcPath, methodName, arguments, true);
	}

	public static Object invokeMethodWithArguments(String cfcPath, String methodName, JsonObject arguments, boolean cachingEnabled)
			throws AIExceptions.MCPCfcMethodExecutionException, Throwable {
		// Conversion and invocation get the same caching flag, so both resolve the proxy the same
		// way.
		Object[] args = validateAndConvertParameters(arguments, cfcPath, methodName, cachingEnabled);
		return invokeMethod(cfcPath, methodName, args, cachingEnabled);
	}

	public static Object[] validateAndConvertParameters(JsonObject arguments, String cfcPath, String methodName) throws AIExceptions.MCPCfcMethodExecutionException {
		return validateAndConvertParameters(arguments, cfcPath, methodName, true);
	}

	/**
	 * Builds a positional argument array by matching JSON keys to the method's declared
	 * parameters. Null or JSON-null arguments give an empty array without resolving anything. If
	 * the proxy, the method or its parameter metadata cannot be found, this drops to the fallback,
	 * which performs neither the required nor the unknown-name check.
	 */
	public static Object[] validateAndConvertParameters(JsonObject arguments, String cfcPath, String methodName, boolean cachingEnabled) throws AIExceptions.MCPCfcMethodExecutionException {
		if (arguments == null || arguments.isJsonNull()) {
			return new Object[0];
		}

		UDFMethod udfMethod;
		try {
			TemplateProxy template = getTemplateProxy(cfcPath, cachingEnabled);
			if (template == null) {
				CFLogs.SERVER_LOG.warn(
						"MCP CFC Introspector: Could not resolve method " + methodName + " in " + cfcPath + ". Using fallback conversion.");
				return convertJsonObjectToObjectArrayFallback(arguments);
			}
			udfMethod = template.resolveMethod(methodName, false);
		} catch (Throwable e) {
			CFLogs.SERVER_LOG.warn("MCP CFC Introspector: Could not resolve method " + methodName + " in " + cfcPath
					+ ". Using fallback conversion. Error: " + e.getMessage());
			return convertJsonObjectToObjectArrayFallback(arguments);
		}

		if (udfMethod == null) {
			CFLogs.SERVER_LOG.warn(
					"MCP CFC Introspector: Could not resolve method " + methodName + " in " + cfcPath + ". Using fallback conversion.");
			return convertJsonObjectToObjectArrayFallback(arguments);
		}

		AttributeCollection[] methodAttributes;
		try {
			methodAttributes = udfMethod.getMethodAttributes();
		} catch (Throwable e) {
			CFLogs.SERVER_LOG.warn("MCP CFC Introspector: Error getting method attributes for " + methodName + " in " + cfcPath
					+ ". Using fallback conversion. Error: " + e.getMessage());
			return convertJsonObjectToObjectArrayFallback(arguments);
		}

		if (methodAttributes == null || methodAttributes.length == 0) {
			CFLogs.SERVER_LOG.warn(
					"MCP CFC Introspector: No method attributes found for " + methodName + " in " + cfcPath + ". Using fallback conversion.");
			return convertJsonObjectToObjectArrayFallback(arguments);
		}

		// Declaration position of each named parameter; entries without a name keep their slot in
		// args but never match a key.
		Map<String, Integer> paramPositions = new HashMap<>();
		List<String> requiredParams = new ArrayList<>();

		for (int i = 0; i < methodAttributes.length; i++) {
			AttributeCollection attribute = methodAttributes[i];
			String paramName = (String) attribute.get(Key.NAME);
			Object requiredObj = attribute.get(Key.REQUIRED);

			if (paramName != null) {
				paramPositions.put(paramName, i);
				// The required attribute may be a Boolean or a string, so both Boolean.TRUE and a
				// case-insensitive "true" mark a parameter as required.
				if (requiredObj != null && (Boolean.TRUE.equals(requiredObj) || "true".equalsIgnoreCase(requiredObj.toString()))) {
					requiredParams.add(paramName);
				}
			}
		}

		for (String requiredParam : requiredParams) {
			// A key that is present with a JSON null value still counts as supplied, since only an
			// absent key makes the lookup return Java null.
			if (getArgumentValueIgnoreCase(arguments, requiredParam) == null) {
				throw new AIExceptions.MCPCfcMethodExecutionException(methodName, cfcPath,
						AiUtils.getLocalizedMessage("mcp.cfc.error.param.missing", requiredParam, methodName, cfcPath));
			}
		}

		// Every supplied key must match a declared parameter, ignoring case: "UserId" matches
		// parameter "userId", while "user_id" is rejected with the list of known names.
		for (Map.Entry<String, JsonElement> entry : arguments.entrySet()) {
			String argKey = entry.getKey();
			if (findMatchingParamName(argKey, paramPositions) == null) {
				throw new AIExceptions.MCPCfcMethodExecutionException(methodName, cfcPath,
						AiUtils.getLocalizedMessage("mcp.cfc.error.param.unknown", argKey, methodName, cfcPath, paramPositions.keySet()));
			}
		}

		// Sized to all declared parameters, so omitted optional ones stay null in their slots;
		// parameters (a, b, c) with only {"c":1} give [null, null, 1L].
		Object[] args = new Object[methodAttributes.length];
		for (int i = 0; i < methodAttributes.length; i++) {
			AttributeCollection attribute = methodAttributes[i];
			String paramName = (String) attribute.get(Key.NAME);

			if (paramName != null) {
				// If two keys differ only in case, the first one in the object's entry order wins.
				JsonElement value = getArgumentValueIgnoreCase(arguments, paramName);
				if (value != null) {
					args[i] = convertJsonElementToObject(value);
				}
			}
		}

		return args;
	}

	/**
	 * Linear case-insensitive scan that returns the value of the first matching key, or null when
	 * no key matches.
	 */
	private static JsonElement getArgumentValueIgnoreCase(JsonObject arguments, String paramName) {
		if (arguments == null || paramName == null) {
			return null;
		}
		for (Map.Entry<String, JsonElement> entry : arguments.entrySet()) {
			if (paramName.equalsIgnoreCase(entry.getKey())) {
				return entry.getValue();
			}
		}
		return null;
	}

	/**
	 * Returns the declared name that matches argKey ignoring case, or null; callers only test the
	 * result for null.
	 */
	private static String findMatchingParamName(String argKey, Map<String, Integer> paramPositions) {
		if (argKey == null || paramPositions == null) {
			return null;
		}
		for (String paramName : paramPositions.keySet()) {
			if (paramName.equalsIgnoreCase(argKey)) {
				return paramName;
			}
		}
		return null;
	}

	/**
	 * Ignores key names and converts values in the object's entry order, so {"b":1,"a":"x"}
	 * becomes [1L, "x"].
	 */
	private static Object[] convertJsonObjectToObjectArrayFallback(JsonObject arguments) {
		List<Object> argsList = new ArrayList<>();
		for (Map.Entry<String, JsonElement> entry : arguments.entrySet()) {
			JsonElement value = entry.getValue();
			Object convertedValue = convertJsonElementToObject(value);
			argsList.add(convertedValue);
		}

		return argsList.toArray();
	}

	/**
	 * Recursively maps JSON null to null, strings to String, numbers to Long or Double, booleans
	 * to Boolean, arrays to Object[] and objects to HashMap.
	 */
	private static Object convertJsonElementToObject(JsonElement element) {
		if (element == null || element.isJsonNull()) {
			return null;
		}

		if (element.isJsonPrimitive()) {
			JsonPrimitive primitive = element.getAsJsonPrimitive();

			if (primitive.isString()) {
				String stringValue = primitive.getAsString();
				// A string that starts with { or [ after trimming is parsed and converted as a
				// structure, so "[1,2]" arrives as an Object[] of Longs; if parsing throws, the
				// original string passes through and only its first 100 characters are logged.
				if (stringValue.trim().startsWith("{") || stringValue.trim().startsWith("[")) {
					try {
						JsonElement parsedElement = JsonParser.parseString(stringValue);
						return convertJsonElementToObject(parsedElement);
					} catch (Exception e) {
						CFLogs.SERVER_LOG.debug("MCP CFC Introspector: Failed to parse string as JSON, treating as regular string: "
								+ stringValue.substring(0, Math.min(100, stringValue.length())));
						return stringValue;
					}
				}
				return stringValue;
			} else if (primitive.isNumber()) {
				String numStr = primitive.getAsString();
				// The number's type follows its text: a decimal point or an exponent gives a
				// Double, otherwise a Long, so 3 becomes 3L while 3.0 and 1e2 become doubles.
				if (numStr.contains(".") || numStr.contains("e") || numStr.contains("E")) {
					return primitive.getAsDouble();
				} else {
					return primitive.getAsLong();
				}
			} else if (primitive.isBoolean()) {
				return primitive.getAsBoolean();
			}
		} else if (element.isJsonArray()) {
			JsonArray jsonArray = element.getAsJsonArray();
			Object[] javaArray = new Object[jsonArray.size()];

			for (int i = 0; i < jsonArray.size(); i++) {
				JsonElement arrayElement = jsonArray.get(i);
				Object convertedElement = convertJsonElementToObject(arrayElement);
				javaArray[i] = convertedElement;
			}

			return javaArray;
		} else if (element.isJsonObject()) {
			JsonObject jsonObject = element.getAsJsonObject();
			Map javaMap = new HashMap();

			for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
				String key = entry.getKey();
				JsonElement value = entry.getValue();
				Object convertedValue = convertJsonElementToObject(value);
				javaMap.put(key, convertedValue);
			}

			return javaMap;
		}

		// Fallback for any element not handled above, returned as its JSON text.
		return element.toString();
	}

	/**
	 * Checks at registration that the method exists and has the remote access value. If the proxy
	 * cannot be resolved, the check is skipped with only a debug log. A missing method or any
	 * other access value throws a registration exception, and any other error is logged and
	 * reported as not remote.
	 */
	public static void validateRemoteAccess(String cfcPath, String methodName, boolean cachingEnabled) {
		try {
			TemplateProxy template = getTemplateProxy(cfcPath, cachingEnabled);
			if (template == null) {
				CFLogs.SERVER_LOG.debug("MCP CFC Introspector: validateRemoteAccess skipped for method '"
						+ methodName + "' \u00e2\u20ac\u201d TemplateProxy could not be resolved for CFC: " + cfcPath);
				return;
			}

			UDFMethod udfMethod = template.resolveMethod(methodName, false);
			if (udfMethod == null) {
				throw new AIExceptions.MCPToolRegistrationException(
						AiUtils.getLocalizedMessage("mcp.registry.error.method.not.resolvable", methodName, cfcPath));
			}

			int access = udfMethod.getAccess();
			if (access != ACCESS_REMOTE) {
				throw new AIExceptions.MCPToolRegistrationException(
						AiUtils.getLocalizedMessage("mcp.registry.error.method.not.remote", methodName, cfcPath));
			}
		} catch (AIExceptions.MCPToolRegistrationException e) {
			// Rethrown unchanged so that the generic handler below does not replace its specific
			// message.
			throw e;
		} catch (Throwable e) {
			CFLogs.SERVER_LOG.warn("MCP CFC Introspector: Could not validate remote access for method '"
					+ methodName + "' in CFC '" + cfcPath + "': " + e.getMessage());
			throw new AIExceptions.MCPToolRegistrationException(
					AiUtils.getLocalizedMessage("mcp.registry.error.method.not.remote", methodName, cfcPath));
		}
	}

	/**
	 * A null path empties both caches; otherwise one path is evicted from both, so the next call
	 * resolves the proxy and rebuilds the method list afresh.
	 */
	public static void clearCache(String cfcPath) {
		if (cfcPath == null) {
			templateCache.clear();
			methodCache.clear();
		} else {
			templateCache.remove(cfcPath);
			methodCache.remove(cfcPath);
		}
	}
	
}
