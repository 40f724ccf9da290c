/* Stand-in for the platform type kd.bos.form.control.AbstractGrid: a grid holding its own focus and selection. */
package kd.bos.form.control;

public class AbstractGrid extends Control {

    protected int focusRow = -1;

    protected String focusField;

    protected int[] selectedRows = new int[0];

    /** The field that has focus in the focused row (null for none). */
    public void setFocusField(String fieldKey) {
        this.focusField = fieldKey;
    }

    /** A snapshot of the focus and selection. */
    public EntryState getEntryState() {
        return new EntryState(focusRow, focusField, selectedRows.clone());
    }
}
