/* Stand-in for the platform type kd.bos.list.ListShowParameter: opens a list (F7) of an entity, limited by its filter parameter. */
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    /** The entity whose rows the list shows. */
    private String billFormId;

    private boolean multiSelect;

    private int f7Style;

    private ListFilterParameter listFilterParameter = new ListFilterParameter();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /**
     * Only stored here, and nothing in this stub reads it, whereas in the platform a true value
     * lets the user pick several rows from the list.
     */
    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setF7Style(int f7Style) {
        this.f7Style = f7Style;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    @Override
    public String toString() {
        return super.toString() + " list of " + billFormId + " filters " + listFilterParameter.getQFilters();
    }
}
