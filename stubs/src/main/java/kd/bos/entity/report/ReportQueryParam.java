/* Stand-in for the platform type kd.bos.entity.report.ReportQueryParam: a report's filter and custom params. */
package kd.bos.entity.report;

import java.util.LinkedHashMap;
import java.util.Map;

public class ReportQueryParam {

    private final FilterInfo filter = new FilterInfo();

    private final Map<String, Object> customParam = new LinkedHashMap<>();

    public FilterInfo getFilter() {
        return filter;
    }

    /** The live map of custom params; callers put into it. */
    public Map<String, Object> getCustomParam() {
        return customParam;
    }
}
