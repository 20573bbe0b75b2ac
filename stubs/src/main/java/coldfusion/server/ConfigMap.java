/* Stand-in for the ColdFusion server: named case-insensitive settings struct that a service persists. */
package coldfusion.server;

import coldfusion.runtime.Struct;

public class ConfigMap extends Struct {

    private final String name;

    public ConfigMap(ServiceBase owner, String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
