/* Stand-in for the platform type kd.bos.form.container.Container: a layout panel; keeps whether it was collapsed. */
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {

    /** null until setCollapse is called. */
    private Boolean collapse;

    /** Recorded for the runner as "collapsed KEY" / "expanded KEY". */
    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
        ((kd.bos.form.FormView) view).show((collapse ? "collapsed " : "expanded ") + key);
    }

    public Boolean getCollapse() {
        return collapse;
    }
}
