/* Stand-in for the platform type kd.bos.form.field.events.BeforeF7SelectListener: told before a base data field opens its list. */
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent e);
}
