/* Stand-in for the platform type kd.bos.list.ListFilterParameter: the filters a list is limited by (all must hold). */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {

    private List<QFilter> qFilters = new ArrayList<>();

    /** The live list of filters; callers add to it. */
    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** Replaces the filters with a copy of the list. */
    public void setQFilters(List<QFilter> filters) {
        this.qFilters = new ArrayList<>(filters);
    }
}
