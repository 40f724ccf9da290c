/* Stand-in for the platform type kd.bos.form.control.events.ClickListener: told when a control is clicked (Control.fireClick). */
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {

    /** @param evt its source is the clicked Control */
    default void click(EventObject evt) {
    }
}
