/* Stand-in for the platform type kd.bos.form.control.events.RowClickEvent: a grid row was clicked. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class RowClickEvent extends EventObject {

    private final int row;

    /** @param source the EntryGrid */
    public RowClickEvent(Object source, int row) {
        super(source);
        this.row = row;
    }

    public int getRow() {
        return row;
    }
}
