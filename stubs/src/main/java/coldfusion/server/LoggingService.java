/* Stand-in for the ColdFusion server: logging service handing out named loggers. */
package coldfusion.server;

import coldfusion.log.Logger;

public class LoggingService {

    LoggingService() {
    }

    public Logger getLogger(String name) {
        return Logger.getLogger(name);
    }
}
