/*
 * Builds MCP client wrappers from a JSON document whose "mcpServers" object maps server names to
 * either an HTTP url or a STDIO command. Gson parses the text into ServerConfig, and
 * validateServerConfig rejects the whole document on the first structural problem. Each enabled
 * server then gets a transport struct ("http" or "stdio"), which is merged into a copy of the
 * caller's struct and passed to McpClientBuilderWrapper.configure. The public entry points share
 * this path: one returns a flat list, one returns per-server clients and error messages, and one
 * reads the JSON from the file named by "configFile". A separate check validates the document,
 * including each server's raw keys, without creating any clients.
 */
package coldfusion.ai.mcp.client;

import coldfusion.ai.AIConstants;
import coldfusion.ai.AIExceptions;
import coldfusion.ai.AiUtils;
import coldfusion.ai.mcp.McpServersConfigValidationResult;
import coldfusion.log.CFLogs;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

/**
 * Factory for creating multiple McpClients from JSON configuration content.
 * 
 * Key Features:
 * - Supports multiple MCP servers in one JSON file
 * - Each server can use STDIO or HTTP transport
 * - Environment variables must be in "env" field (NOT "args")
 * - JSON input must be Valid input
 * 
 * Supported JSON Format:
 * {
 *   "mcpServers": {
 *     "serverName": {
 *       "command": "...",
 *       "args": [...],
 *       "env": {...},
 *       "disabled": false
 *     }
 *   }
 * }
 */
public class McpMultiClientFactory {
	
	private static final String LOG_PREFIX = "MCP Multi-Client Factory: ";
	private static final String SERVER_PREFIX = "Server '";
	/**
	 * Every entry is lower-cased so validateConfigFileStructKeys can compare struct keys
	 * case-insensitively; these are the only struct keys accepted alongside configFile.
	 */
	private static final Set<String> ALLOWED_CONFIG_FILE_KEYS = Set.of(
				"configFile".toLowerCase(), 
				"clientInfo".toLowerCase(),
				"capabilities".toLowerCase(),
				"initializationTimeout".toLowerCase(),
				"requestTimeout".toLowerCase(),
				"loggingConsumer".toLowerCase(),
				AIConstants.SAMPLING_CONSUMER.toString().toLowerCase(),
				AIConstants.ELICITATION_CONSUMER.toString().toLowerCase(),
				AIConstants.TOOLS_CHANGE_CONSUMER.toString().toLowerCase()
			);
	
	// Private constructor to prevent instantiation
	private McpMultiClientFactory() {
		// Throwing here also blocks instantiation through reflection, not just through ordinary
		// code.
		throw new UnsupportedOperationException("Utility class cannot be instantiated");
	}

	/**
	 * Creates multiple McpClients from JSON configuration content.
	 * 
	 * @param jsonContent The JSON configuration as a string
	 * @param configData  Additional configuration data to merge into each client config
	 * @return List of configured McpClientWrapper instances
	 * @throws AIExceptions.MCPServerConfigurationException if JSON is invalid, 
	 *         no servers are configured, or no client could be created
	 */
	public static List<McpClientWrapper> createMcpClientsFromJsonContent(String jsonContent, Struct configData) {
		try {
			
			CFLogs.SERVER_LOG.debug(LOG_PREFIX + "Starting multi-client creation from JSON content");
			// configData is dereferenced here, so a null struct (or, on the next line, null JSON)
			// throws NullPointerException, which the outer catch turns into the generic
			// JSON-content error.
			CFLogs.SERVER_LOG.debug(LOG_PREFIX + "Configuration struct keys: " + configData.keySet());
			CFLogs.SERVER_LOG.debug(LOG_PREFIX + "JSON content size: " + jsonContent.length() + " characters");
			
			// A syntax or mapping failure is already thrown as MCPServerConfigurationException, so
			// the outer catch rethrows it unchanged rather than replacing its message.
			ServerConfig config = parseServerConfig(jsonContent);
			CFLogs.SERVER_LOG.debug(LOG_PREFIX + "Successfully parsed JSON configuration");
			
			// A missing or empty "mcpServers" object fails the whole call before any server is
			// looked at.
			if (config.mcpServers == null || config.mcpServers.isEmpty()) {
				CFLogs.SERVER_LOG.error(LOG_PREFIX + AiUtils.getLocalizedMessage("mcp.factory.error.noservers.config"));
				throw new AIExceptions.MCPServerConfigurationException("create McpClients from Config",
						AiUtils.getLocalizedMessage("mcp.factory.error.noservers.config"));
			}
			
			// This checks every entry, disabled ones included, and throws on the first bad one, so
			// one malformed server fails the whole document even though client-creation failures
			// below are tolerated per server.
			validateServerConfig(config);
			
			CFLogs.SERVER_LOG.debug(LOG_PREFIX + "Found " + config.mcpServers.size() + " servers in configuration");
			
			List<McpClientWrapper> clients = new ArrayList<>();
			List<String> errors = new ArrayList<>();
			// totalServers counts only enabled servers; disabled ones are tallied separately and
			// never reach client creation.
			int totalServers = 0;
			int disabledServers = 0;
			
			for (Map.Entry<String, ServerConfig.Server> entry : config.mcpServers.entrySet()) {
				String serverName = entry.getKey();
				ServerConfig.Server server = entry.getValue();
				
				if (isServerDisabled(server)) {
					CFLogs.SERVER_LOG.debug(LOG_PREFIX + "Skipping disabled server: " + serverName);
					disabledServers++;
					continue;
				}
				
				totalServers++;
				CFLogs.SERVER_LOG.debug(LOG_PREFIX + "Processing server: " + serverName);

			    try {
			        CFLogs.SERVER_LOG.debug(LOG_PREFIX + "Creating client for server: " + serverName);
			        
			        // Log server configuration for debugging
			        CFLogs.SERVER_LOG.debug(LOG_PREFIX + "Server config - URL: " + server.url + 
			                              ", Command: " + server.command + ", Args: " + server.args);
			        
			        // A server may yield more than one wrapper, so all of them are appended to the
			        // flat result.
			        List<McpClientWrapper> serverClients = createClientFromServerConfig(serverName, server, configData);
			        
			        if (serverClients != null && !serverClients.isEmpty()) {
			            clients.addAll(serverClients);
			            CFLogs.SERVER_LOG.debug(LOG_PREFIX + "Successfully created " + serverClients.size() + 
			                                  " client(s) for server: " + serverName);
			        } else {
			            CFLogs.SERVER_LOG.warn(LOG_PREFIX + AiUtils.getLocalizedMessage("mcp.factory.warn.nullclient", serverName));
			        }
			        
			    } catch (Exception e) {
			        String errorMsg = AiUtils.getLocalizedMessage("mcp.factory.error.clientfailed", serverName);
			        errors.add(errorMsg);
			        CFLogs.SERVER_LOG.error(LOG_PREFIX + errorMsg, e);
			    }
			}
			
			CFLogs.SERVER_LOG.debug(LOG_PREFIX + "Server processing complete - Total enabled: " + totalServers + 
					              ", Disabled: " + disabledServers + ", Successful: " + clients.size() + 
					              ", Failed: " + errors.size());
			
			// The call fails only when at least one server was enabled and none produced a client.
			// If every server is disabled, totalServers is 0 and an empty list is returned
			// instead. Example: three enabled servers with one failure returns two servers'
			// clients and logs a partial-success summary.
			if (clients.isEmpty() && totalServers > 0) {
				String errorDetails = errors.isEmpty() ? "" : " Errors: " + String.join("; ", errors);
			    CFLogs.SERVER_LOG.error(LOG_PREFIX + AiUtils.getLocalizedMessage("mcp.factory.error.noclients", errorDetails));
			    throw new AIExceptions.MCPServerConfigurationException("create MCP clients", 
			    		AiUtils.getLocalizedMessage("mcp.factory.error.noclients", errorDetails));
			}
			
			if (!errors.isEmpty()) {
				String summaryMsg = "Successfully created " + clients.size() + " clients out of " + 
						totalServers + " servers. " + errors.size() + " servers failed.";
			    CFLogs.SERVER_LOG.info(LOG_PREFIX + summaryMsg);
			} else {
				String successMsg = "Successfully created all " + clients.size() + " clients from " + totalServers + " servers.";
			    CFLogs.SERVER_LOG.info(LOG_PREFIX + successMsg);
			}
			
			return clients;
			
		} catch (AIExceptions.MCPServerConfigurationException e) {
		    throw e;
		} catch (Exception e) {
			CFLogs.SERVER_LOG.error(LOG_PREFIX + "Unexpected error creating MCP clients from JSON content", e);
			throw new AIExceptions.MCPServerConfigurationException("create MCP clients", 
				          AiUtils.getLocalizedMessage("mcp.factory.error.jsoncontent"));
		}
	}
	
	/**
	 * Creates MCP clients from JSON content with detailed error tracking.
	 * Returns both successful clients and detailed error information.
	 * 
	 * @param jsonContent The JSON configuration as a string
	 * @param configData  Additional configuration data
	 * @return Struct containing "clients" (Map) and "errors" (Map)
	 * @throws AIExceptions.MCPServerConfigurationException if JSON parsing fails
	 */
	public static Struct createMcpClientsWithResults(String jsonContent, Struct configData) {
	    // LinkedHashMap keeps both result maps in the JSON's server order, keyed by the server
	    // name as written.
	    Map<String, McpClientWrapper> successfulClients = new LinkedHashMap<>();
	    Map<String, String> failedServers = new LinkedHashMap<>();
	    
	    try {
	    	CFLogs.SERVER_LOG.debug(LOG_PREFIX + "Starting multi-client creation with detailed results from JSON content");
	        
	        ServerConfig config = parseServerConfig(jsonContent);
	        CFLogs.SERVER_LOG.debug(LOG_PREFIX + "Successfully parsed JSON configuration");
	        
	        if (config.mcpServers == null || config.mcpServers.isEmpty()) {
	            // The message key differs from the flat-list variant, but the condition is the
	            // same: a missing or empty mcpServers object.
	            CFLogs.SERVER_LOG.error(LOG_PREFIX + AiUtils.getLocalizedMessage("mcp.factory.error.noservers"));
	            throw new AIExceptions.MCPServerConfigurationException(
	            		"create Mcp Clients With Results",
	                    AiUtils.getLocalizedMessage("mcp.factory.error.noservers"));
	        }
	        
			// As in the flat-list variant, structural problems in any entry throw here; only
			// client-creation failures end up in the errors map.
			validateServerConfig(config);
			CFLogs.SERVER_LOG.debug(LOG_PREFIX + "Found " + config.mcpServers.size() + " servers in configuration");
	        
	        for (Map.Entry<String, ServerConfig.Server> entry : config.mcpServers.entrySet()) {
	            String serverName = entry.getKey();
	            ServerConfig.Server server = entry.getValue();
	            
	            if (isServerDisabled(server)) {
	                CFLogs.SERVER_LOG.debug(LOG_PREFIX + "Skipping disabled server: " + serverName);
	                continue;
	            }
	            
	            CFLogs.SERVER_LOG.debug(LOG_PREFIX + "Processing server: " + serverName);
	            
	            try {
	                List<McpClientWrapper> serverClients = createClientFromServerConfig(serverName, server, configData);
	                if (serverClients != null && !serverClients.isEmpty()) {
	                    // Take first client from the list for the map
	                    successfulClients.put(serverName, serverClients.get(0));
	                    CFLogs.SERVER_LOG.debug(LOG_PREFIX + "Successfully created client for server: " + serverName);
	                } else {
	                    // An empty or null result from configure is treated as a failure for that
	                    // server, with a fixed English message instead of a localized one.
	                    failedServers.put(serverName, "Client creation returned null or empty");
	                    CFLogs.SERVER_LOG.warn(LOG_PREFIX + AiUtils.getLocalizedMessage("mcp.factory.warn.nullclient",serverName));
	                }
	                
	            } catch (Exception e) {
	                // getMessage() may be null, in which case the server's entry in the errors map
	                // holds null.
	                failedServers.put(serverName, e.getMessage());
	                CFLogs.SERVER_LOG.error(LOG_PREFIX + AiUtils.getLocalizedMessage("mcp.factory.error.clientfailed",serverName), e);
	            }
	        }
	        
	        // "Total" counts every configured entry, disabled servers included, so Successful plus
	        // Failed can be smaller than Total.
	        CFLogs.SERVER_LOG.info(LOG_PREFIX + "Completed - Total: " + config.mcpServers.size() + 
	                              ", Successful: " + successfulClients.size() + 
	                              ", Failed: " + failedServers.size());
	        
	        // Build result struct
	        Struct result = new Struct();
	        // The maps are stored as they are, so callers receive server-name keys mapped to
	        // wrappers and to error strings.
	        result.put("clients", successfulClients);
	        result.put("errors", failedServers);
	        return result;
	        
	    } catch (AIExceptions.MCPServerConfigurationException e) {
	    	throw e;
	    } catch (Exception e) {
	        // Unlike the flat-list variant, unexpected exceptions here are wrapped without being
	        // logged first.
	        throw new AIExceptions.MCPServerConfigurationException(
	        		"create Mcp Clients With Results",
	                AiUtils.getLocalizedMessage("mcp.factory.error.jsoncontent"));
	    }
	}
	
	/**
	 * Validates MCP servers configuration JSON content without creating any clients.
	 * Validates JSON structure, per-server transport configuration, allowed parameters per transport,
	 * and server-specific settings for all enabled servers.
	 *
	 * Checks performed:
	 * - JSON content validity
	 * - Server structure (transport type, allowed parameters per transport)
	 * - Server-specific settings (env, headers, args)
	 * - Duplicate server names
	 * - Disabled servers are skipped
	 *
	 * @param jsonContent the JSON content string in mcpServers format to validate (required)
	 * @return McpServersConfigValidationResult with validation result; check isValid() then
	 *         getErrors() if invalid
	 */
	public static McpServersConfigValidationResult validateMcpServersConfigStructureOnly(String jsonContent) {
		// valid is tracked separately from errors so that any appended message flips the final
		// result to invalid.
		List<String> errors = new ArrayList<>();
		boolean valid = true;

		// Null or blank input is rejected before Gson runs and reported as the single JSON-content
		// error.
		if (jsonContent == null || jsonContent.trim().isEmpty()) {
			errors.add(AiUtils.getLocalizedMessage("mcp.factory.error.jsoncontent"));
			return McpServersConfigValidationResult.invalid(errors);
		}

		try {
			ServerConfig config = parseServerConfig(jsonContent);
			// validateServerConfig throws on the first structural problem, and the outer catch
			// reports that as the only error, so per-server key and transport errors below are
			// gathered only once this passes.
			validateServerConfig(config);

			// A document without "mcpServers" is reported as valid here, whereas the
			// client-creating methods reject it.
			if (config.mcpServers == null) {
				return McpServersConfigValidationResult.valid();
			}

			// The text is parsed a second time as a raw tree because the typed ServerConfig
			// mapping silently drops unknown fields, so only the raw object shows which keys the
			// user actually wrote.
			JsonObject rawRoot = new Gson().fromJson(jsonContent, JsonObject.class);
			JsonObject rawServers = (rawRoot != null && rawRoot.has("mcpServers"))
					? rawRoot.getAsJsonObject("mcpServers")
					: null;

			for (Map.Entry<String, ServerConfig.Server> entry : config.mcpServers.entrySet()) {
				String serverName = entry.getKey();
				ServerConfig.Server server = entry.getValue();

				if (isServerDisabled(server)) {
					continue;
				}

				boolean hasUrl = server.url != null && !server.url.trim().isEmpty();
				boolean hasCommand = server.command != null && !server.command.trim().isEmpty();
				// The allowed set depends on which transport the server uses; validateServerConfig
				// has already ensured exactly one of url and command is present.
				Set<String> allowedKeys = getAllowedServerKeys(hasUrl, hasCommand);
				if (rawServers != null && rawServers.has(serverName)) {
					JsonObject rawServer = rawServers.getAsJsonObject(serverName);
					for (String key : rawServer.keySet()) {
						// Keys are lower-cased before the lookup, so "URL" or "Headers" pass. A
						// key from the other transport does not, for example "env" on a url
						// server.
						if (!allowedKeys.contains(key.toLowerCase())) {
							errors.add(AiUtils.getLocalizedMessage("mcp.factory.error.serverconfig.param.notallowed", serverName, key));
							valid = false;
						}
					}
				}
				// This builds the same transport struct that client creation would build, so
				// validateTransportConfig sees exactly what configure would receive.
				Struct transportConfig = buildTransportConfigFromServer(server);
				if (transportConfig == null) {
					errors.add(serverName + ": " + AiUtils.getLocalizedMessage("mcp.factory.error.serverconfig.transport", serverName));
					valid = false;
					continue;
				}
				try {
					// Transport-level failures are collected per server with the server name as a
					// prefix, and the loop continues so every enabled server is checked.
					McpClientBuilderWrapper.validateTransportConfig(transportConfig);
				} catch (Exception e) {
					String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
					errors.add(serverName + ": " + msg);
					valid = false;
				}
			}

		} catch (Exception e) {
			String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
			errors.add(msg);
			valid = false;
		}

		return valid ? McpServersConfigValidationResult.valid() : McpServersConfigValidationResult.invalid(errors);
	}

	/**
	 * Both sets are lower-case because getAllowedServerKeys' callers compare lower-cased raw keys;
	 * "disabled" is allowed for either transport.
	 */
	private static final Set<String> HTTP_SERVER_KEYS = new HashSet<>(Arrays.asList("url", "headers", "disabled"));
	private static final Set<String> STDIO_SERVER_KEYS = new HashSet<>(Arrays.asList("command", "args", "env", "commandwhitelist", "disabled"));

	/**
	 * A url takes precedence over a command. When neither is present, a fresh empty set is
	 * returned, so every key of that server would be reported as not allowed.
	 */
	private static Set<String> getAllowedServerKeys(boolean hasUrl, boolean hasCommand) {
		if (hasUrl) {
			return HTTP_SERVER_KEYS;
		}
		if (hasCommand) {
			return STDIO_SERVER_KEYS;
		}
		return new HashSet<>();
	}

	/**
	 * Builds a transport config Struct from server config (URL or command only; not the full server).
	 * Used for validation when static method receives mcpServers format.
	 */
	private static Struct buildTransportConfigFromServer(ServerConfig.Server server) {
		// Only non-empty optional collections are added, mirroring createClientFromServerConfig,
		// so a validation result matches what real client creation would pass on.
		Struct transportConfig = new Struct();
		if (server.url != null && !server.url.trim().isEmpty()) {
			transportConfig.put("type", "http");
			transportConfig.put("url", server.url);
			if (server.headers != null && !server.headers.isEmpty()) {
				transportConfig.put("headers", server.headers);
			}
			return transportConfig;
		}
		if (server.command != null && !server.command.trim().isEmpty()) {
			transportConfig.put("type", "stdio");
			transportConfig.put("command", server.command);
			if (server.args != null && !server.args.isEmpty()) {
				transportConfig.put("args", server.args);
			}
			if (server.env != null && !server.env.isEmpty()) {
				transportConfig.put("env", server.env);
			}
			if (server.commandWhitelist != null && !server.commandWhitelist.isEmpty()) {
				transportConfig.put("commandWhitelist", server.commandWhitelist);
			}
			return transportConfig;
		}
		// A null return means the server has neither a non-blank url nor a non-blank command; the
		// validation loop reports it as a transport error.
		return null;
	}

	/**
	 * Creates MCP clients from a configuration struct that supports configFile.
	 * This method reads the configFile from the struct and processes it.
	 * 
	 * @param configData The configuration struct with configFile key and other parameters
	 * @return List of configured McpClientWrapper instances
	 */
	public static List<McpClientWrapper> createMcpClientsFromConfig(Struct configData) {
		try {
			CFLogs.SERVER_LOG.debug(LOG_PREFIX + "Starting multi-client creation from config file");
			
			if (CFLogs.SERVER_LOG.isDebugEnabled()) {
				CFLogs.SERVER_LOG.debug(LOG_PREFIX + "Configuration struct keys: " + configData.keySet());
			}

			// Unknown struct keys are rejected before the file path is touched, and that
			// MCPClientConfigurationException is rethrown below unchanged.
			validateConfigFileStructKeys(configData);

			// A non-String configFile value throws ClassCastException, which the final catch
			// reports as the generic config-file error.
			String configFile = (String) configData.get("configFile");
			// The path is checked by ConfigFilePathValidator before any file access.
			ConfigFilePathValidator.validateConfigFilePath(configFile);
			CFLogs.SERVER_LOG.debug(LOG_PREFIX + "Config file path: " + configFile);

			CFLogs.SERVER_LOG.debug(LOG_PREFIX + "Reading configuration file: " + configFile);
			// new String(byte[]) decodes with the platform default charset, so a file in another
			// encoding may be misread.
			String jsonContent = new String(Files.readAllBytes(Paths.get(configFile)));
			CFLogs.SERVER_LOG.debug(LOG_PREFIX + "Config file size: " + jsonContent.length() + " characters");

			// The full struct, configFile included, is passed on; createClientFromServerConfig
			// strips configFile from each per-server copy.
			return createMcpClientsFromJsonContent(jsonContent, configData);
			
		} catch (AIExceptions.MCPServerConfigurationException e) {
		    throw e;
		} catch (AIExceptions.MCPClientConfigurationException e) {
			throw e;
		} catch (Exception e) {
			throw new AIExceptions.MCPServerConfigurationException(
					"create Mcp Clients From Config",
					AiUtils.getLocalizedMessage("mcp.factory.error.configfile"));
		}
	}

	/**
	 * Creates the McpClients for a single server configuration.
	 * 
	 * This method is only applicable to STDIO and HTTP.
	 * 
	 * @param serverName Server identifier (for logging/errors)
	 * @param server Server configuration object
	 * @param originalConfigData Original configuration struct from user
	 * @return List of configured McpClientWrapper instances
	 * @throws AIExceptions.MCPServerConfigurationException if configuration is invalid
	 */
	private static List<McpClientWrapper> createClientFromServerConfig(
			String serverName, 
			ServerConfig.Server server,
			Struct originalConfigData) {
		
		try {
			CFLogs.SERVER_LOG.debug(LOG_PREFIX + "Creating client config for server: " + serverName);
			// The caller's struct is copied into a fresh Struct for each server, so adding
			// "transport" and removing "configFile" never change the shared input or leak between
			// servers.
			Struct configData = new Struct();
			configData.putAll(originalConfigData);
			CFLogs.SERVER_LOG.debug(LOG_PREFIX + "Copied original config data with " + configData.size() + " keys");
			configData.remove("configFile");
			CFLogs.SERVER_LOG.debug(LOG_PREFIX + "Removed configFile key from config data");
			
			Struct transportConfig = new Struct();
			
			// A url wins over a command when both are set; validateServerConfig rejects that
			// combination earlier on the public paths.
			if (server.url != null && !server.url.trim().isEmpty()) {
				CFLogs.SERVER_LOG.debug(LOG_PREFIX + "Configuring HTTP transport for server: " + serverName + " with URL: " + server.url);
				transportConfig.put("type", "http");
				transportConfig.put("url", server.url);
				
				if (server.headers != null && !server.headers.isEmpty()) {
					transportConfig.put("headers", server.headers);
					CFLogs.SERVER_LOG.debug(LOG_PREFIX + "Added " + server.headers.size() + " HTTP headers");
				}
			} else if (server.command != null && !server.command.trim().isEmpty()) {
				CFLogs.SERVER_LOG.debug(LOG_PREFIX + "Configuring STDIO transport for server: " + serverName + " with command: " + server.command);
				transportConfig.put("type", "stdio");
				transportConfig.put("command", server.command);
				
				if (server.args != null && !server.args.isEmpty()) {
					transportConfig.put("args", server.args);
					CFLogs.SERVER_LOG.debug(LOG_PREFIX + "Added " + server.args.size() + " command arguments");
				}
				
				if (server.env != null && !server.env.isEmpty()) {
					transportConfig.put("env", server.env);
					CFLogs.SERVER_LOG.debug(LOG_PREFIX + "Added " + server.env.size() + " environment variables");
				}
				
				// commandWhitelist is still passed through to the transport, but each use logs a
				// deprecation warning naming the server.
				if (server.commandWhitelist != null && !server.commandWhitelist.isEmpty()) {
					CFLogs.SERVER_LOG.warn(LOG_PREFIX + AiUtils.getLocalizedMessage("mcp.factory.warn.commandwhitelist.deprecated", serverName));
					transportConfig.put("commandWhitelist", server.commandWhitelist);
				}
			} else {
				CFLogs.SERVER_LOG.error(LOG_PREFIX + AiUtils.getLocalizedMessage("mcp.factory.error.nourlorcommand", serverName));
				throw new AIExceptions.MCPServerConfigurationException("create client",
						AiUtils.getLocalizedMessage("mcp.factory.error.requireurlorcommand", serverName));
			}
			
			configData.put("transport", transportConfig);
			CFLogs.SERVER_LOG.debug(LOG_PREFIX + "Transport configuration added to config data");
			CFLogs.SERVER_LOG.debug(LOG_PREFIX + "Final config data keys: " + configData.keySet());
			CFLogs.SERVER_LOG.debug(LOG_PREFIX + "Calling McpClientBuilderWrapper.configure() for server: " + serverName);
			
			// configure returns Object, and the unchecked cast assumes a list of wrappers; any
			// other type surfaces later, when elements are used.
			@SuppressWarnings("unchecked")
			List<McpClientWrapper> clients = (List<McpClientWrapper>) (new McpClientBuilderWrapper()).configure(configData);
			
			CFLogs.SERVER_LOG.debug(LOG_PREFIX + "Successfully configured " + clients.size() + " client(s) for server: " + serverName);
			
			return clients;
			
		} catch (AIExceptions.MCPClientConfigurationException e) {
			throw e;
			
		} catch (Exception e) {
			CFLogs.SERVER_LOG.error(LOG_PREFIX + SERVER_PREFIX + serverName + "' client configuration failed", e);
			throw new AIExceptions.MCPServerConfigurationException("create client",
					AiUtils.getLocalizedMessage("mcp.factory.error.servercreate",serverName) + " "
					+ (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
		}
	}
    
	/**
	 * A new Gson instance per call is used only for this parse. Syntax errors and other mapping
	 * failures are reported with different localized messages, and both are logged with the cause.
	 */
	private static ServerConfig parseServerConfig(String jsonContent) {
		Gson gson = new Gson();
		
		try {
			return gson.fromJson(jsonContent, ServerConfig.class);
			
		} catch (JsonSyntaxException e) {
			CFLogs.SERVER_LOG.error(LOG_PREFIX + AiUtils.getLocalizedMessage("mcp.factory.error.json.syntax"), e);
			throw new AIExceptions.MCPServerConfigurationException(
					"parseServerConfig", AiUtils.getLocalizedMessage("mcp.factory.error.json.invalid"));
			
		} catch (Exception e) {
			CFLogs.SERVER_LOG.error(LOG_PREFIX + AiUtils.getLocalizedMessage("mcp.factory.error.json.parse"), e);
			throw new AIExceptions.MCPServerConfigurationException(
					"parseServerConfig", AiUtils.getLocalizedMessage("mcp.factory.error.json.config"));
		}
	}

	/**
	 * A null struct is accepted as having no keys. Otherwise every key is lower-cased for the
	 * check but shown upper-cased in the error. Example: keys configFile, foo and bar give
	 * "Unknown Fields : FOO, BAR", with the order following the struct's key iteration.
	 */
	private static void validateConfigFileStructKeys(Struct configData) {
		if (configData == null) return;
		StringJoiner unknownKeys = null;
		boolean moreThanOne = false;
		for (Object keyObj : configData.keySet()) {
			String normalized = keyObj.toString().toLowerCase();
			if (!ALLOWED_CONFIG_FILE_KEYS.contains(normalized)) {
				// The joiner is created on the first unknown key, so a second unknown key is what
				// switches the message to the plural "Unknown Fields".
				if (unknownKeys == null) {
					unknownKeys = new StringJoiner(", ");
				} else {
					moreThanOne = true;
				}
				unknownKeys.add(keyObj.toString().toUpperCase());
			}
		}
		if (unknownKeys != null) {
			String message = (moreThanOne ? "Unknown Fields : " : "Unknown Field : ") + unknownKeys.toString();
			CFLogs.SERVER_LOG.error(LOG_PREFIX + message);
			throw new AIExceptions.MCPClientConfigurationException("configure from struct", message);
		}
	}

	/**
	 * Checks run in a fixed order for each entry: name, duplicate name, null body, exactly one
	 * transport, args, env, headers. The first failure throws, so later problems in the same
	 * document go unreported. Disabled servers are checked too.
	 */
	private static void validateServerConfig(ServerConfig config) {
		if (config.mcpServers == null) {
			return;
		}
		
		Map<String, String> seenNames = new HashMap<>();
		
		for (Map.Entry<String, ServerConfig.Server> entry : config.mcpServers.entrySet()) {
			String serverName = entry.getKey();
			ServerConfig.Server server = entry.getValue();
			
			if (serverName == null || serverName.trim().isEmpty()) {
				String errorMsg = AiUtils.getLocalizedMessage("mcp.factory.error.servername.empty");
				CFLogs.SERVER_LOG.error(LOG_PREFIX + errorMsg);
				throw new AIExceptions.MCPServerConfigurationException("validateServerConfig", errorMsg);
			}
			
			// Names are compared trimmed and lower-cased, so "Weather" and "weather " count as
			// duplicates. The map stores the first original spelling so the error can name both
			// entries.
			String normalizedName = serverName.trim().toLowerCase();
			if (seenNames.containsKey(normalizedName)) {
				String errorMsg = AiUtils.getLocalizedMessage("mcp.factory.error.servername.duplicate", 
						serverName, seenNames.get(normalizedName));
				CFLogs.SERVER_LOG.error(LOG_PREFIX + errorMsg);
				throw new AIExceptions.MCPServerConfigurationException("validateServerConfig", errorMsg);
			}
			seenNames.put(normalizedName, serverName);
			
			// A JSON null value for a server name maps to a null Server; the check runs after the
			// duplicate check, so a duplicate null entry reports the duplicate first.
			if (server == null) {
				String errorMsg = AiUtils.getLocalizedMessage("mcp.factory.error.serverconfig.null", serverName);
				CFLogs.SERVER_LOG.error(LOG_PREFIX + errorMsg);
				throw new AIExceptions.MCPServerConfigurationException("validateServerConfig", errorMsg);
			}

			boolean hasUrl = server.url != null && !server.url.trim().isEmpty();
			boolean hasCommand = server.command != null && !server.command.trim().isEmpty();
			
			if (!hasUrl && !hasCommand) {
				String errorMsg = AiUtils.getLocalizedMessage("mcp.factory.error.serverconfig.transport", serverName);
				CFLogs.SERVER_LOG.error(LOG_PREFIX + errorMsg);
				throw new AIExceptions.MCPServerConfigurationException("validateServerConfig", errorMsg);
			}
			
			if (hasUrl && hasCommand) {
				String errorMsg = AiUtils.getLocalizedMessage("mcp.factory.error.serverconfig.both.transport", serverName);
				CFLogs.SERVER_LOG.error(LOG_PREFIX + errorMsg);
				throw new AIExceptions.MCPServerConfigurationException("validateServerConfig", errorMsg);
			}
			
			// Only null elements are rejected here; empty-string arguments pass, and the failing
			// index is included in the message.
			if (server.args != null) {
				for (int i = 0; i < server.args.size(); i++) {
					String arg = server.args.get(i);
					if (arg == null) {
						String errorMsg = AiUtils.getLocalizedMessage("mcp.factory.error.args.null", serverName, i);
						CFLogs.SERVER_LOG.error(LOG_PREFIX + errorMsg);
						throw new AIExceptions.MCPServerConfigurationException("validateServerConfig", errorMsg);
					}
				}
			}
			
			// env keys must be non-blank and values non-null, although an empty-string value is
			// allowed; headers below follow the same rule.
			if (server.env != null) {
				for (Map.Entry<String, String> envEntry : server.env.entrySet()) {
					String key = envEntry.getKey();
					String value = envEntry.getValue();
					if (key == null || key.trim().isEmpty()) {
						String errorMsg = AiUtils.getLocalizedMessage("mcp.factory.error.env.key.empty", serverName);
						CFLogs.SERVER_LOG.error(LOG_PREFIX + errorMsg);
						throw new AIExceptions.MCPServerConfigurationException("validateServerConfig", errorMsg);
					}
					if (value == null) {
						String errorMsg = AiUtils.getLocalizedMessage("mcp.factory.error.env.value.null", serverName, key);
						CFLogs.SERVER_LOG.error(LOG_PREFIX + errorMsg);
						throw new AIExceptions.MCPServerConfigurationException("validateServerConfig", errorMsg);
					}
				}
			}
			
			if (server.headers != null) {
				for (Map.Entry<String, String> headerEntry : server.headers.entrySet()) {
					String key = headerEntry.getKey();
					String value = headerEntry.getValue();
					if (key == null || key.trim().isEmpty()) {
						String errorMsg = AiUtils.getLocalizedMessage("mcp.factory.error.headers.key.empty", serverName);
						CFLogs.SERVER_LOG.error(LOG_PREFIX + errorMsg);
						throw new AIExceptions.MCPServerConfigurationException("validateServerConfig", errorMsg);
					}
					if (value == null) {
						String errorMsg = AiUtils.getLocalizedMessage("mcp.factory.error.headers.value.null", serverName, key);
						CFLogs.SERVER_LOG.error(LOG_PREFIX + errorMsg);
						throw new AIExceptions.MCPServerConfigurationException("validateServerConfig", errorMsg);
					}
				}
			}
			
			CFLogs.SERVER_LOG.debug(LOG_PREFIX + SERVER_PREFIX + serverName + "' validation passed");
		}
	}
	
	/**
	 * A missing "disabled" field or a null server means enabled. Because the field is typed
	 * Object, whatever Gson produced (boolean, string or number) goes through Cast._boolean, with
	 * false as the fallback.
	 */
	private static boolean isServerDisabled(ServerConfig.Server server) {
		if (server == null || server.disabled == null) {
			return false;
		}

		return Cast._boolean(server.disabled, false);
	}

	/**
	 * Represents the JSON configuration structure ("mcpServers": {...}).
	 * Uses @SerializedName to support multiple case variations for all fields.
	 */
	private static class ServerConfig {
		/**
		 * The top-level key must be spelled exactly "mcpServers", since it has no alternate names.
		 */
		Map<String, Server> mcpServers;
		
		static class Server {
			/**
			 * Each field accepts only the three listed spellings; Gson drops other casings such as
			 * "uRL" from the typed mapping, and only the raw-key check in the validation path
			 * reports them.
			 */
			@SerializedName(value = "url", alternate = {"URL", "Url"})
			String url;
			
			@SerializedName(value = "command", alternate = {"COMMAND", "Command"})
			String command;
			
			@SerializedName(value = "args", alternate = {"ARGS", "Args"})
			List<String> args;
			
			@SerializedName(value = "env", alternate = {"ENV", "Env"})
			Map<String, String> env;
			
			@SerializedName(value = "headers", alternate = {"HEADERS", "Headers"})
			Map<String, String> headers;
			
			@SerializedName(value = "commandWhitelist", alternate = {"COMMANDWHITELIST", "Commandwhitelist"})
			List<String> commandWhitelist;
			
			/**
			 * Kept as Object instead of Boolean so that values such as "true" or 1 parse without a
			 * Gson type error and are interpreted by isServerDisabled.
			 */
			@SerializedName(value = "disabled", alternate = {"DISABLED", "Disabled"})
			Object disabled;
		}
	}
}
