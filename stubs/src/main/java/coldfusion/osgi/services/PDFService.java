/* Stand-in for the ColdFusion server: PDF service (its presence tells that PDF support is installed). */
package coldfusion.osgi.services;

public interface PDFService {
}
