/*
 * Ties a row's WBS element and project together through form hooks. The WBS F7 is filtered by the
 * row's project, choosing a WBS writes its project into the row, and a project changed by hand
 * clears the WBS. changeProjectWithWBS and isWbsTriggeredProjectChange share a page cache flag.
 * That flag lets the project change handler skip clearWBS when the project was written by a WBS
 * choice.
 */
package kd.scmc.pm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * Keeps a row's project and WBS element in step: a WBS element belongs to a project (its
 * "project" field), choosing one sets the row's project, and changing the project by hand clears
 * the WBS element.
 */
public class WBSHelper {

    /** Page cache flag raised while a WBS change writes the project. */
    private static final String WBS_CHANGE_PROJECT = "wbsChangeProject";

    /**
     * Limits the WBS F7 to the elements of the row's project; no limit while the row has none.
     */
    public static void beforeF7WBS(ListShowParameter showParameter, int row, IDataModel model, String projectKey) {
        // The filter is added to the list's existing filters, so any other limits stay in force.
        DynamicObject project = (DynamicObject) model.getValue(projectKey, row);
        if (project != null) {
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("project", "=", project.getPkValue()));
        }
    }

    /**
     * Sets the row's project to the project of the chosen WBS element when it differs. The write
     * runs with the page cache flag raised, so the project change it causes is known as the WBS's
     * own (isWbsTriggeredProjectChange). Clearing the WBS leaves the project.
     */
    public static void changeProjectWithWBS(Object newWbs, int rowIndex, IFormView view, String projectKey) {
        // Anything but a base data object, null included, ends here without a write.
        if (!(newWbs instanceof DynamicObject)) {
            return;
        }
        DynamicObject wbsProject = ((DynamicObject) newWbs).getDynamicObject("project");
        if (wbsProject == null) {
            return;
        }
        IDataModel model = view.getModel();
        DynamicObject project = (DynamicObject) model.getValue(projectKey, rowIndex);
        // When the WBS's project is already on the row, no write is made at all.
        if (project != null && project.getPkValue().equals(wbsProject.getPkValue())) {
            return;
        }
        IPageCache pageCache = view.getPageCache();
        // The flag exists only while setValue runs; finally removes it even if the write throws,
        // so a later edit by hand is never taken for a WBS change.
        pageCache.put(WBS_CHANGE_PROJECT, "true");
        try {
            model.setValue(projectKey, wbsProject.getPkValue(), rowIndex);
        } finally {
            pageCache.remove(WBS_CHANGE_PROJECT);
        }
    }

    /**
     * Clears the row's WBS element.
     */
    public static void clearWBS(int rowIndex, IFormView view, String wbsKey) {
        IDataModel model = view.getModel();
        // An already empty WBS is not written again.
        if (model.getValue(wbsKey, rowIndex) != null) {
            model.setValue(wbsKey, null, rowIndex);
        }
    }

    /**
     * Whether the project change now being handled was written by changeProjectWithWBS.
     */
    public static boolean isWbsTriggeredProjectChange(IFormView view) {
        // Can only be true when called during the setValue inside changeProjectWithWBS, because
        // the flag is removed right after it.
        return "true".equals(view.getPageCache().get(WBS_CHANGE_PROJECT));
    }
}
