/* Stand-in for the platform type kd.bos.form.ShowFormHelper: builds the parameter of a list (F7) form. */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    /**
     * A list of the given form, to be shown with IFormView.showForm.
     *
     * @param formId        the list's form (its bill form id too)
     * @param isMultiSelect whether several rows may be picked
     * @param f7Style       the caller's list style number, kept as given
     */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Style) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        parameter.setBillFormId(formId);
        parameter.setMultiSelect(isMultiSelect);
        parameter.setF7Style(f7Style);
        return parameter;
    }
}
