/* Stand-in for the platform type kd.bos.form.control.Label: a text label; keeps the text last set. */
package kd.bos.form.control;

public class Label extends Control {

    private String text;

    /** Recorded for the runner as "label KEY: TEXT". */
    public void setText(String text) {
        this.text = text;
        ((kd.bos.form.FormView) view).show("label " + key + ": " + text);
    }

    public String getText() {
        return text;
    }
}
