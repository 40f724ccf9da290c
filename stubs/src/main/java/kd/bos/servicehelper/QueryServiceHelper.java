/* Stand-in for the platform's query service: flat rows named by the select list, read from the in-memory store. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    /**
     * One row a matching object, or one a matching entry row when the select list or the filters name
     * fields of an entry; basedata values come as their primary key.
     */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectType entityType = EntityMetadataCache.getDataEntityType(entity);
        List<String[]> columns = new ArrayList<>();
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("\\s+(?i:as)\\s+");
            String alias = parts.length > 1 ? parts[1].trim() : parts[0].trim();
            columns.add(new String[]{parts[0].trim(), alias});
            if (rowType.getProperty(alias) == null) {
                rowType.addProperty(alias, "value");
            }
        }
        // The entry to expand is guessed from the text: the first entry whose name is followed by
        // a dot anywhere in the select list, the filters or the order, so at most one entry's rows
        // come back. The platform instead resolves each field path through its ORM.
        String entry = entryOf(entityType, selectFields + "," + filterText(filters) + "," + (orderBy == null ? "" : orderBy));
        List<Function<String, List<Object>>> contexts = new ArrayList<>();
        // Every stored object of the entity is read and the filters are tested in memory, where
        // the platform sends them to the database as a query.
        for (DynamicObject obj : DataStore.all(entity)) {
            if (entry == null) {
                contexts.add(path -> QFilter.values(obj, path));
            } else {
                for (DynamicObject row : obj.getDynamicObjectCollection(entry)) {
                    contexts.add(path -> path.startsWith(entry + ".")
                            ? QFilter.values(row, path.substring(entry.length() + 1)) : QFilter.values(obj, path));
                }
            }
        }
        contexts.removeIf(context -> !QFilter.testAll(filters, context));
        if (orderBy != null && !orderBy.isBlank()) {
            contexts.sort(order(orderBy));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Function<String, List<Object>> context : contexts) {
            DynamicObject row = new DynamicObject(rowType);
            for (String[] column : columns) {
                row.set(column[1], plain(context.apply(column[0])));
            }
            result.add(row);
        }
        return result;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static String filterText(QFilter[] filters) {
        StringBuilder text = new StringBuilder();
        if (filters != null) {
            for (QFilter filter : filters) {
                text.append(' ').append(filter);
            }
        }
        return text.toString();
    }

    /** The first entry of the entity that the text names as "entry.field", or null. */
    private static String entryOf(DynamicObjectType type, String text) {
        for (DynamicProperty property : type.getProperties()) {
            if ("entry".equals(property.getType()) && text.matches("(?s).*\\b" + property.getName() + "\\..*")) {
                return property.getName();
            }
        }
        return null;
    }

    private static Object plain(List<Object> values) {
        Object value = values.isEmpty() ? null : values.get(0);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparator<Function<String, List<Object>>> order(String orderBy) {
        Comparator<Function<String, List<Object>>> comparator = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<Function<String, List<Object>>> one = Comparator.comparing(
                    context -> (Comparable) plain(context.apply(words[0])), Comparator.nullsFirst(Comparator.naturalOrder()));
            comparator = comparator.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1])
                    ? Collections.reverseOrder(one) : one);
        }
        return comparator;
    }
}
