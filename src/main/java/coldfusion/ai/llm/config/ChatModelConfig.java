package coldfusion.ai.llm.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Configuration POJO for chat model settings.
 *
 * <p>Contains the following supported configuration parameters:
 *
 * <ul>
 *   <li><b>PROVIDER:</b> Model provider (e.g., "openai", "anthropic", "gemini", "ollama")</li>
 *   <li><b>MODELNAME:</b> Name of the model (e.g., "gpt-4o-mini", "claude-3-7-sonnet-latest", "gemini-1.5-flash","llama3.2")</li>
 *   <li><b>APIKEY:</b> API key for authentication</li>
 *   <li><b>BASEURL:</b> Base URL for custom endpoints</li>
 *   <li><b>TEMPERATURE:</b> Controls randomness of output</li>
 *   <li><b>TOPP:</b> Nucleus sampling parameter</li>
 *   <li><b>TOPK:</b> Top-k sampling parameter</li>
 *   <li><b>STOP:</b> List of sequences where the model stops generation</li>
 *   <li><b>REPEATPENALTY:</b> Penalty for repeated tokens to discourage repetition</li>
 *   <li><b>RESPONSEFORMAT:</b> Format for model responses</li>
 *   <li><b>SEED:</b> Random seed for deterministic output</li>
 *   <li><b>PRESENCEPENALTY:</b> Penalty for new tokens based on presence</li>
 *   <li><b>LOGITBIAS:</b> Custom token biases (Map<Integer, Integer> where keys are token IDs and values are biases)</li>
 *   <li><b>METADATA:</b> Custom metadata key-value pairs</li>
 *   <li><b>HTTPCLIENT:</b> HTTP client configuration options</li>
 *   <li><b>MAXTOKENS:</b> Maximum number of output tokens</li>
 *   <li><b>MAXRETRIES:</b> Maximum number of retries for API calls</li>
 *   <li><b>TIMEOUT:</b> Timeout for API calls</li>
 *   <li><b>LOGREQUESTS:</b> Whether to log API requests</li>
 *   <li><b>LOGRESPONSES:</b> Whether to log API responses</li>
 *   <li><b>SERVICEVERSION:</b> Service version</li>
 *   <li><b>USER:</b> User identifier for the request</li>
 *   <li><b>PARALLELTOOLCALLS:</b> Whether to enable parallel tool calls</li>
 *   <li><b>STRICTTOOLS:</b> Whether to strictly enforce tool definitions</li>
 *   <li><b>STRICTJSONSCHEMA:</b> Whether to strictly enforce JSON schema validation</li>
 *   <li><b>APIVERSION:</b> Version of the API</li>
 *   <li><b>CACHESYSTEMMESSAGES:</b> Cache system messages for reuse</li>
 *   <li><b>CACHETOOLS:</b> Cache tool definitions for reuse</li>
 *   <li><b>THINKINGTYPE:</b> Type of reasoning mechanism ("enabled" or "disabled")</li>
 *   <li><b>THINKINGBUDGETTOKENS:</b> Maximum tokens for reasoning (used only if THINKINGTYPE="enabled")</li>
 *   <li><b>SAFEPROMPT:</b> Optional boolean flag to control whether an extra guardrail is added</li>
 *   <li><b>NUMCTX:</b> Sets the size of the context window used to generate the next token</li>
 *   <li><b>MINP:</b> Alternative to the top_p, and aims to ensure a balance of quality and variety</li>
 *   <li><b>REPEATLASTN:</b> Determines how far back for the model to look back to prevent repetition</li>
 * </ul>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
@NoArgsConstructor
@ToString
public class ChatModelConfig {

    @JsonProperty("PROVIDER")
    private String provider;

    @JsonProperty("MODELNAME")
    private String modelName;

    @ToString.Exclude
    @JsonProperty("APIKEY")
    private String apiKey;

    @JsonProperty("BASEURL")
    private String baseUrl;

    @JsonProperty("TEMPERATURE")
    private Double temperature;

    @JsonProperty("TOPP")
    private Double topP;

    @JsonProperty("TOPK")
    private Integer topK;

    @JsonProperty("STOP")
    private List<String> stop;

    @JsonProperty("REPEATPENALTY")
    private Double repeatPenalty;

    @JsonProperty("RESPONSEFORMAT")
    private String responseFormat;

    @JsonProperty("SEED")
    private Integer seed;

    @JsonProperty("PRESENCEPENALTY")
    private Double presencePenalty;

    @JsonProperty("LOGITBIAS")
    private Map<Integer, Integer> logitbias;

    @JsonProperty("METADATA")
    private Map<String, String> metaData;

    @JsonProperty("HTTPCLIENT")
    private HttpClientBuilderConfig httpClientBuilderConfig;

    @JsonProperty("MAXTOKENS")
    private Integer maxTokens;

    @JsonProperty("MAXRETRIES")
    private Integer maxRetries;

    @JsonProperty("TIMEOUT")
    private Integer timeout;

    @JsonProperty("LOGREQUESTS")
    private boolean logRequests;

    @JsonProperty("LOGRESPONSES")
    private boolean logResponses;

    @JsonProperty("SERVICEVERSION")
    private String serviceVersion;

    @JsonProperty("USER")
    private String user;

    @ToString.Exclude
    @JsonProperty("ORGANIZATIONID")
    private String organizationId;

    @ToString.Exclude
    @JsonProperty("PROJECTID")
    private String projectId;

    @JsonProperty("PARALLELTOOLCALLS")
    private Boolean parallelToolCalls;

    @JsonProperty("STRICTTOOLS")
    private Boolean strictTools;

    @JsonProperty("STRICTJSONSCHEMA")
    private Boolean strictJsonSchema;

    @JsonProperty("APIVERSION")
    private String apiVersion;

    @ToString.Exclude
    @JsonProperty("BETA")
    private String beta;

    @JsonProperty("CACHESYSTEMMESSAGES")
    private Boolean cacheSystemMessages;

    @JsonProperty("CACHETOOLS")
    private Boolean cacheTools;

    @JsonProperty("THINKINGTYPE")
    private String thinkingType;

    @JsonProperty("THINKINGBUDGETTOKENS")
    private Integer thinkingBudgetTokens;

    @JsonProperty("SAFEPROMPT")
    private Boolean safePrompt;

    @JsonProperty("ALLOWCODEEXECUTION")
    private Boolean allowCodeExecution;

    @JsonProperty("NUMCTX")
    private Integer numCtx;
    @JsonProperty("MINP")
    private Double minP;
    @JsonProperty("REPEATLASTN")
    private Integer repeatLastN;
}
