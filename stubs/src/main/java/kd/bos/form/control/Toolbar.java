/* Stand-in for the platform type kd.bos.form.control.Toolbar: a toolbar whose item clicks go to its item listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {

    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    /**
     * A click on an item: every listener gets beforeItemClick with one shared event (so a later listener
     * sees an earlier cancel); unless it was cancelled, every listener then gets itemClick.
     *
     * @return false when the click was cancelled
     */
    public boolean itemClick(String itemKey) {
        List<ItemClickListener> listeners = new ArrayList<>(itemClickListeners);
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey);
        for (ItemClickListener listener : listeners) {
            listener.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return false;
        }
        ItemClickEvent evt = new ItemClickEvent(this, itemKey);
        for (ItemClickListener listener : listeners) {
            listener.itemClick(evt);
        }
        return true;
    }
}
