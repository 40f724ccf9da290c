/* Stand-in for the platform type kd.bos.ext.bd.metrics.BizMetricsServiceHelper: metrics are not collected here; reporting does nothing. */
package kd.bos.ext.bd.metrics;

import java.util.Date;
import java.util.Map;

public class BizMetricsServiceHelper {

    public static void bizMetrics(String metricName, Date time, Map<String, String> labels, long value) {
        // no metrics backend in the stand-in
    }
}
