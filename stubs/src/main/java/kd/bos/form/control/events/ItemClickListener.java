/* Stand-in for the platform's toolbar item listener (Toolbar.addItemClickListener): before and after an item click. */
package kd.bos.form.control.events;

public interface ItemClickListener {

    /** May cancel the click; every listener is asked, with the same event. */
    default void beforeItemClick(BeforeItemClickEvent evt) {
    }

    default void itemClick(ItemClickEvent evt) {
    }
}
