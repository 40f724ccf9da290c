/* Stand-in for the platform type kd.bos.entity.report.FilterInfo: a report's filter values by filter field. */
package kd.bos.entity.report;

import java.util.LinkedHashMap;
import java.util.Map;

public class FilterInfo {

    private final Map<String, Object> filterItems = new LinkedHashMap<>();

    /** Sets the value of a filter field; a second call for the same field replaces the value. */
    public void addFilterItem(String propName, Object value) {
        filterItems.put(propName, value);
    }

    public Map<String, Object> getFilterItems() {
        return filterItems;
    }
}
