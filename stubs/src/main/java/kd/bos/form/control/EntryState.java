/* Stand-in for the platform's grid state (AbstractGrid.getEntryState()): focused row and field, selected rows. */
package kd.bos.form.control;

public class EntryState {

    private final int focusRow;

    private final String focusField;

    private final int[] selectedRows;

    public EntryState(int focusRow, String focusField, int[] selectedRows) {
        this.focusRow = focusRow;
        this.focusField = focusField;
        this.selectedRows = selectedRows;
    }

    /** -1 when no row has focus. */
    public int getFocusRow() {
        return focusRow;
    }

    public String getFocusField() {
        return focusField;
    }

    public int[] getSelectedRows() {
        return selectedRows;
    }
}
