/* Stand-in for the ColdFusion server: a CFML scope (application, server, ...), a struct. */
package coldfusion.runtime;

public class Scope extends Struct {
}
