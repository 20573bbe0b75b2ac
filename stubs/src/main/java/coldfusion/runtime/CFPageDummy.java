/* Stand-in for the ColdFusion server: an empty page to run functions on outside a template. */
package coldfusion.runtime;

public class CFPageDummy extends CFPage {
    public CFPageDummy() {
    }
}
