/* Stand-in for the platform type kd.bos.entity.datamodel.ListSelectedRow: one row picked in a list (bill id and entry id). */
package kd.bos.entity.datamodel;

public class ListSelectedRow {

    private final Object primaryKeyValue;

    private final Object entryPrimaryKeyValue;

    /**
     * @param primaryKeyValue      the id of the bill the row belongs to
     * @param entryPrimaryKeyValue the id of the entry row picked, or null when a whole bill was picked
     */
    public ListSelectedRow(Object primaryKeyValue, Object entryPrimaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public Object getEntryPrimaryKeyValue() {
        return entryPrimaryKeyValue;
    }
}
