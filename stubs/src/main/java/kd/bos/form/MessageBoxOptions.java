/* Stand-in for the platform type kd.bos.form.MessageBoxOptions: the buttons of a confirm. */
package kd.bos.form;

public enum MessageBoxOptions {
    OK,
    YesNo
}
