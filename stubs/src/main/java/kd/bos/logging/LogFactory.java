/* Stand-in for the platform type kd.bos.logging.LogFactory: gives loggers that print errors to stderr. */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        String name = type.getName();
        return new Log() {
            @Override
            public void error(String message) {
                System.err.println("ERROR " + name + ": " + message);
            }

            @Override
            public void error(String message, Throwable error) {
                System.err.println("ERROR " + name + ": " + message + (error == null ? "" : " (" + error + ")"));
            }
        };
    }
}
