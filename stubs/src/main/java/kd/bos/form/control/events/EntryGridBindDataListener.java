/*
 * Stand-in for the platform type kd.bos.form.control.events.EntryGridBindDataListener: told when a grid binds its rows
 * (EntryGrid.fireBindData). No plugin here reacts to it; the method is named apart from the form's beforeBindData.
 */
package kd.bos.form.control.events;

import java.util.EventObject;

public interface EntryGridBindDataListener {

    /** @param evt its source is the EntryGrid */
    default void entryGridBindData(EventObject evt) {
    }
}
