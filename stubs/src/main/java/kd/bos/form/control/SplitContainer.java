/* Stand-in for the platform type kd.bos.form.control.SplitContainer: a split panel; keeps the minimum width last set. */
package kd.bos.form.control;

import kd.bos.form.container.Container;

public class SplitContainer extends Container {

    /** null until setSubContainerMinWidth is called. */
    private Integer subContainerMinWidth;

    public void setSubContainerMinWidth(int width) {
        this.subContainerMinWidth = width;
    }

    public Integer getSubContainerMinWidth() {
        return subContainerMinWidth;
    }
}
