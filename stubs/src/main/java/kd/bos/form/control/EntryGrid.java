/* Stand-in for the platform type kd.bos.form.control.EntryGrid: the grid of an entry, with row click and data bind listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends AbstractGrid {

    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    private final List<EntryGridBindDataListener> dataBindListeners = new ArrayList<>();

    /** Selects exactly these rows (an empty array clears the selection) and focuses the row given; recorded for the runner. */
    public void selectRows(int[] rows, int focusRow) {
        this.selectedRows = rows.clone();
        this.focusRow = focusRow;
        ((kd.bos.form.FormView) view).show("selected " + key + " rows " + java.util.Arrays.toString(rows) + " focus " + focusRow);
    }

    public int[] getSelectRows() {
        return selectedRows.clone();
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        dataBindListeners.add(listener);
    }

    /** A click on a row: the row gets focus and becomes the only selected row, then each listener is told. */
    public void entryRowClick(int row) {
        selectRows(new int[]{row}, row);
        RowClickEvent evt = new RowClickEvent(this, row);
        for (RowClickEventListener listener : new ArrayList<>(rowClickListeners)) {
            listener.entryRowClick(evt);
        }
    }

    /** The grid binds its rows: each data bind listener is told. */
    public void fireBindData() {
        EventObject evt = new EventObject(this);
        for (EntryGridBindDataListener listener : new ArrayList<>(dataBindListeners)) {
            listener.entryGridBindData(evt);
        }
    }
}
