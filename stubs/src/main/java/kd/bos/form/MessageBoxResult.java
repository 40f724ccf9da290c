/* Stand-in for the platform type kd.bos.form.MessageBoxResult: the button that closed a confirm. */
package kd.bos.form;

public enum MessageBoxResult {
    Yes,
    No
}
