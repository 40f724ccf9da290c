/* Stand-in for the platform type kd.bos.logging.Log: a logger (LogFactory's writes errors to stderr). */
package kd.bos.logging;

/**
 * Only error is declared in this stub, while the platform's Log also has other levels such as info
 * and warn.
 */
public interface Log {

    void error(String message);

    void error(String message, Throwable error);
}
