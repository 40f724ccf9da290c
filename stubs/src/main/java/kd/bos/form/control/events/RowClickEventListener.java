/* Stand-in for the platform type kd.bos.form.control.events.RowClickEventListener: told when a grid row is clicked (EntryGrid.entryRowClick(int)). */
package kd.bos.form.control.events;

public interface RowClickEventListener {

    default void entryRowClick(RowClickEvent evt) {
    }
}
