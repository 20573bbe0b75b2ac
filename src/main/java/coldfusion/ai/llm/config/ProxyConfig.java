/*
 * Holds proxy host, port and credentials read from uppercase JSON keys, ignoring unknown keys; a
 * missing PORT leaves the int at 0.
 */
package coldfusion.ai.llm.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProxyConfig {

    @JsonProperty("HOST")
    private String host;

    @JsonProperty("PORT")
    private int port;

    @JsonProperty("USER")
    private String user;

    /**
     * Kept out of the Lombok-generated toString so logging this object does not print the
     * password.
     */
    @ToString.Exclude
    @JsonProperty("PASS")
    private String pass;
}
