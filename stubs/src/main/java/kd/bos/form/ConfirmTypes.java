/* Stand-in for the platform type kd.bos.form.ConfirmTypes: the look of a confirm. */
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
