/* Stand-in for the ColdFusion server: struct whose keys match case-sensitively. */
package coldfusion.runtime;

public class CaseSensitiveStruct extends Struct {
    @Override
    protected String fold(String key) {
        return key;
    }
}
