/*
 * Registers the four proxy keys (PORT, HOST, USER and PASS) in a shared table of setter lambdas
 * for ProxyConfig; only PORT has a validator. Separately, validateCrossFieldRules checks the host
 * and port together on an already filled ProxyConfig. Per-field entries cannot do this, because
 * each entry only sees its own value.
 */
package coldfusion.ai.llm.config.consumervalidator;

import coldfusion.ai.AIConstants;
import coldfusion.ai.llm.config.ProxyConfig;
import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.FieldValidationFailedException;
import coldfusion.cloud.validator.IntegerRangeValidator;

import java.util.Collections;

public enum ProxyConfigConsumerValidator {

    INSTANCE;

    private final ConsumerMap<ProxyConfig> consumerMap;
    private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;

    ProxyConfigConsumerValidator() {
        this.consumerMap = new ConsumerMap<>();

        // Only PORT has a validator, a range from PROXY_PORT_MIN to PROXY_PORT_MAX; HOST, USER and
        // PASS are stored without checks.
        consumerMap.put("PORT", new ConsumerValidator<>(
                (cfg, val) -> cfg.setPort(typeCaster.getIntegerProperty(val)),
                Collections.singletonList(new IntegerRangeValidator("PORT", AIConstants.PROXY_PORT_MIN, AIConstants.PROXY_PORT_MAX))));

        consumerMap.put("HOST", new ConsumerValidator<>(
                (cfg, val) -> cfg.setHost(typeCaster.getStringProperty(val)),
                null));

        consumerMap.put("USER", new ConsumerValidator<>(
                (cfg, val) -> cfg.setUser(typeCaster.getStringProperty(val)),
                null));

        consumerMap.put("PASS", new ConsumerValidator<>(
                (cfg, val) -> cfg.setPass(typeCaster.getStringProperty(val)),
                null));
    }

    /**
     * Static and outside the consumer map, so it does not run as part of it. A caller must invoke
     * it once the proxy fields are populated, since it reads them back through the getters.
     */
    public static void validateCrossFieldRules(ProxyConfig proxy) {
        if (proxy == null) {
            return;
        }

        // A host made only of whitespace counts as missing, and a port of zero or below counts as
        // unset.
        boolean hasHost = proxy.getHost() != null && !proxy.getHost().trim().isEmpty();
        boolean hasPort = proxy.getPort() > 0;

        // Host and port must be both present or both absent. For example, host "proxy" with port 0
        // throws the first error, and port 8080 with a blank host throws the second.
        if (hasHost && !hasPort) {
            throw new FieldValidationFailedException("Proxy port is required when proxy host is set.");
        }
        if (hasPort && !hasHost) {
            throw new FieldValidationFailedException("Proxy host is required when proxy port is set.");
        }
    }

    public ConsumerMap<ProxyConfig> getConsumerMap() {
        return this.consumerMap;
    }
}
