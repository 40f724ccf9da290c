/* Stand-in for the platform type kd.bos.entity.datamodel.ListSelectedRowCollection: the rows a list returns when it closes. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    /** The entry ids of the selected rows, in selection order. */
    public Object[] getEntryPrimaryKeyValues() {
        Object[] values = new Object[size()];
        for (int i = 0; i < size(); i++) {
            values[i] = get(i).getEntryPrimaryKeyValue();
        }
        return values;
    }
}
