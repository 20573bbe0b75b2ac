/* Stand-in for the ColdFusion server: a compiled CFML page. */
package coldfusion.runtime;

public abstract class CFPage extends CfJspPage {
}
