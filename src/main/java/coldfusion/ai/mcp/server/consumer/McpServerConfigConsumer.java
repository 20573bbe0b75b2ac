/*
 * Turns a map of MCP server settings into calls on a McpServerBuilder, one key at a time, through
 * validator-backed consumers. Nested structs are filled through the nested enum maps via
 * ValidatorFiller. serverInfo and basicAuth write straight into the same server builder.
 * capabilities instead fills its own builder and hands over the built result. Array-valued keys
 * are cast to Array or converted to string lists. The single instance registers every consumer in
 * its constructor, so the map is complete before getInstance first returns it.
 */
package coldfusion.ai.mcp.server.consumer;

import coldfusion.ai.mcp.server.McpServerBuilder;
import coldfusion.ai.mcp.server.capabilities.McpServerCapabilitiesBuilder;
import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.cloud.validator.CFBooleanValidator;
import coldfusion.cloud.validator.CFPositiveLongValidator;
import coldfusion.cloud.validator.CFStructValidator;
import coldfusion.cloud.validator.NonEmptyStringValidator;
import coldfusion.cloud.validator.NotNullValidator;
import coldfusion.cloud.validator.Validator;
import coldfusion.runtime.Array;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Singleton consumer map for MCP server configuration properties.
 * Thread-safe lazy initialization with validator-based consumers.
 */
public class McpServerConfigConsumer extends ConsumerMap<McpServerBuilder> {
    
    /**
     * Volatile so that a thread reading this outside the lock sees a fully constructed instance
     * with all consumers already registered.
     */
    private static volatile McpServerConfigConsumer instance;
    /**
     * Shared typecaster used by every lambda below to convert raw values into map, list, boolean,
     * long or string form.
     */
    private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;
    
    private McpServerConfigConsumer() {
        // Runs before the constructor returns, so no caller can see a partly filled map.
        initializeConsumers();
    }
    
    public static McpServerConfigConsumer getInstance() {
        // The unlocked check skips synchronization once the instance exists. The second check
        // inside the lock stops two threads that both saw null from each building one.
        if (instance == null) {
            synchronized (McpServerConfigConsumer.class) {
                if (instance == null) {
                    instance = new McpServerConfigConsumer();
                }
            }
        }
        return instance;
    }
    
    /**
     * Each key pairs an apply lambda with a validator list. An empty list means the value reaches
     * the cast unchecked. Boolean keys map null to a default: cfcCaching becomes true and
     * corsEnabled becomes false. maxRequestBodySize must pass CFPositiveLongValidator before
     * getLongProperty is applied. reloadConfigOnPageRefresh is validated but changes nothing on
     * the builder.
     */
    private void initializeConsumers() {
        // Server metadata
        put("serverInfo", new ConsumerValidator(
            (builder, value) -> ValidatorFiller.INSTANCE.fillObject(builder, typeCaster.getMapProperty(value), 
                                                                    ServerInfoConsumer.getConsumerMap()),
            Collections.singletonList(CFStructValidator.INSTANCE)
        ));
        
        // Capabilities configuration
        put("capabilities", new ConsumerValidator<>(
            (builder, value) -> {
                // A fresh capabilities builder is made for each capabilities value, so nested
                // settings never touch the server builder directly.
                McpServerCapabilitiesBuilder capBuilder = new McpServerCapabilitiesBuilder();
                // Nested keys such as tools or prompts are applied through CapabilitiesConsumer's
                // map rather than this outer one.
                ValidatorFiller.INSTANCE.fillObject(capBuilder, typeCaster.getMapProperty(value), 
                                                   CapabilitiesConsumer.getConsumerMap());
                // The server builder receives the capabilities as one built object, set in a
                // single call.
                builder.capabilities(capBuilder.build());
            },
            Collections.singletonList(CFStructValidator.INSTANCE)
        ));
        
        // Tools definition array
        put("tools", new ConsumerValidator<>(
            (builder, value) -> builder.tools((Array) typeCaster.getListProperty(value)),
            Collections.emptyList()
        ));
        
        // Prompts definition array
        put("prompts", new ConsumerValidator<>(
            (builder, value) -> builder.prompts((Array) typeCaster.getListProperty(value)),
            Collections.emptyList()
        ));
        
        // Resources definition array
        put("resources", new ConsumerValidator<>(
            (builder, value) -> builder.resources((Array) typeCaster.getListProperty(value)),
            Collections.emptyList()
        ));
        
        // Reload configuration on page refresh
        put("reloadConfigOnPageRefresh", new ConsumerValidator(
            (builder, value) -> {
                // Only validated here; not applied to the builder
            },
            Collections.singletonList(CFBooleanValidator.INSTANCE)
        ));
        
        // CFC instance caching
        put("cfcCaching", new ConsumerValidator<>(
            (builder, value) -> builder.cfcCaching(value == null ? true : typeCaster.getBooleanProperty(value)),
            Collections.singletonList(CFBooleanValidator.INSTANCE)
        ));
        
        // CORS configuration
        put("corsEnabled", new ConsumerValidator<>(
            (builder, value) -> builder.enableCors(value == null ? false : typeCaster.getBooleanProperty(value)),
            Collections.singletonList(CFBooleanValidator.INSTANCE)
        ));
        
        // No validators are attached, so any value that getListProperty accepts is turned into a
        // list of strings.
        put("corsAllowedOrigins", new ConsumerValidator<>(
            (builder, value) -> {
                List<String> originsList = new ArrayList<>();
                // Example: the list ["a", null, 5] yields ["a", "5"]. The null is skipped and 5 is
                // converted with toString.
                for (Object item : typeCaster.getListProperty(value)) {
                    if (item != null) {
                        originsList.add(item.toString());
                    }
                }
                // The builder gets the fully converted list only after the loop finishes.
                builder.corsAllowedOrigins(originsList);
            },
            Collections.emptyList()
        ));
        
        // Basic Authentication
        put("basicAuth", new ConsumerValidator(
            (builder, value) -> ValidatorFiller.INSTANCE.fillObject(builder, typeCaster.getMapProperty(value), 
                                                                    BasicAuthConsumer.getConsumerMap()),
            Collections.singletonList(CFStructValidator.INSTANCE)
        ));
        
        // Maximum request body size
        put("maxRequestBodySize", new ConsumerValidator<>(
            (builder, value) -> builder.maxRequestBodySize(typeCaster.getLongProperty(value)),
            Collections.singletonList(new CFPositiveLongValidator("maxRequestBodySize"))
        ));
    }
    
    /**
     * Consumer map for server information properties.
     */
    public enum ServerInfoConsumer {
        /**
         * Enum singleton: the nested map is built once, when the enum class initializes.
         */
        INSTANCE;
        
        private final ConsumerMap<McpServerBuilder> consumerMap;
        private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;
        
        ServerInfoConsumer() {
            consumerMap = createConsumerMap();
        }
        
        private ConsumerMap<McpServerBuilder> createConsumerMap() {
            ConsumerMap<McpServerBuilder> map = new ConsumerMap<>();
            
            // name and version must each pass NonEmptyStringValidator before getStringProperty
            // turns them into a string.
            map.put("name", new ConsumerValidator<>(
                (builder, value) -> builder.serverName(typeCaster.getStringProperty(value)),
                Collections.singletonList(NonEmptyStringValidator.INSTANCE)
            ));
            
            map.put("version", new ConsumerValidator<>(
                (builder, value) -> builder.serverVersion(typeCaster.getStringProperty(value)),
                Collections.singletonList(NonEmptyStringValidator.INSTANCE)
            ));
            
            return map;
        }
        
        /**
         * Used by the outer serverInfo consumer, so both keys are applied to the same
         * McpServerBuilder as the top-level settings.
         */
        public static ConsumerMap<McpServerBuilder> getConsumerMap() {
            return INSTANCE.consumerMap;
        }
    }
    
    /**
     * Consumer map for MCP capabilities configuration.
     */
    public enum CapabilitiesConsumer {
        /**
         * Enum singleton whose map targets McpServerCapabilitiesBuilder, not the server builder.
         */
        INSTANCE;
        
        private final ConsumerMap<McpServerCapabilitiesBuilder> consumerMap;
        private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;
        
        CapabilitiesConsumer() {
            consumerMap = createConsumerMap();
        }
        
        private ConsumerMap<McpServerCapabilitiesBuilder> createConsumerMap() {
            ConsumerMap<McpServerCapabilitiesBuilder> map = new ConsumerMap<>();
            
            // Null defaults differ by key: tools falls back to true, while prompts and resources
            // fall back to false.
            map.put("tools", new ConsumerValidator<>(
                (builder, value) -> builder.tools(value == null ? true : typeCaster.getBooleanProperty(value)),
                Collections.singletonList(CFBooleanValidator.INSTANCE)
            ));
            
            map.put("prompts", new ConsumerValidator<>(
                (builder, value) -> builder.prompts(value == null ? false : typeCaster.getBooleanProperty(value)),
                Collections.singletonList(CFBooleanValidator.INSTANCE)
            ));
            
            map.put("resources", new ConsumerValidator<>(
                (builder, value) -> builder.resources(value == null ? false : typeCaster.getBooleanProperty(value)),
                Collections.singletonList(CFBooleanValidator.INSTANCE)
            ));
            
            return map;
        }
        
        /**
         * Read by the outer capabilities consumer when it fills the temporary capabilities
         * builder.
         */
        public static ConsumerMap<McpServerCapabilitiesBuilder> getConsumerMap() {
            return INSTANCE.consumerMap;
        }
    }
    
    /**
     * Consumer map for Basic Authentication configuration.
     */
    public enum BasicAuthConsumer {
        /**
         * Enum singleton holding the consumers for the basicAuth struct. They write into the
         * server builder itself.
         */
        INSTANCE;
        
        private final ConsumerMap<McpServerBuilder> consumerMap;
        private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;
        
        BasicAuthConsumer() {
            consumerMap = createConsumerMap();
        }
        
        private ConsumerMap<McpServerBuilder> createConsumerMap() {
            ConsumerMap<McpServerBuilder> map = new ConsumerMap<>();
            
            // Both credentials run NotNullValidator and then NonEmptyStringValidator, in list
            // order, before the string is set on the builder.
            map.put("username", new ConsumerValidator<>(
                (builder, value) -> builder.basicAuthUsername(typeCaster.getStringProperty(value)),
                Arrays.asList(new Validator[]{NotNullValidator.INSTANCE, NonEmptyStringValidator.INSTANCE})
            ));
            
            map.put("password", new ConsumerValidator<>(
                (builder, value) -> builder.basicAuthPassword(typeCaster.getStringProperty(value)),
                Arrays.asList(new Validator[]{NotNullValidator.INSTANCE, NonEmptyStringValidator.INSTANCE})
            ));
            
            return map;
        }
        
        /**
         * Used by the outer basicAuth consumer to apply username and password onto the shared
         * server builder.
         */
        public static ConsumerMap<McpServerBuilder> getConsumerMap() {
            return INSTANCE.consumerMap;
        }
    }
}
