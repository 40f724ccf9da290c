/* Stand-in for the platform's query filter: a condition tree evaluated against stored objects in memory. */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    /** the conditions joined to this one, in order, each with "and" or "or". */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** Only the always-true expression "1=1" is read. */
    public static QFilter of(String expression) {
        // Unlike the platform's QFilter.of, which also parses other expressions with "?"
        // parameters, this stub throws for anything but "1=1".
        if (!"1=1".equals(expression.replace(" ", ""))) {
            throw new IllegalArgumentException("Unsupported filter expression: " + expression);
        }
        return new QFilter(null, "=", null);
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Evaluates against the object, walking paths through basedata and entries. */
    public boolean test(DynamicObject obj) {
        return test(path -> values(obj, path));
    }

    /** Evaluates with the values that a path resolves to (several where the path crosses an entry). */
    public boolean test(Function<String, List<Object>> resolver) {
        boolean result = property == null || matchAny(resolver.apply(property));
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(resolver);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    public static boolean testAll(QFilter[] filters, Function<String, List<Object>> resolver) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(resolver)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The values a path gives on the object: one, none, or one per entry row it crosses. */
    public static List<Object> values(Object obj, String path) {
        if (obj == null) {
            return Collections.singletonList(null);
        }
        if (obj instanceof Collection) {
            List<Object> all = new ArrayList<>();
            for (Object row : (Collection<?>) obj) {
                all.addAll(values(row, path));
            }
            return all;
        }
        DynamicObject dyn = (DynamicObject) obj;
        if (dyn.containsProperty(path)) {
            return Collections.singletonList(dyn.get(path));
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            return Collections.singletonList(dyn.get(path));
        }
        return values(dyn.get(path.substring(0, dot)), path.substring(dot + 1));
    }

    private boolean matchAny(List<Object> actuals) {
        boolean negative = "<>".equals(cp) || "!=".equals(cp) || "not in".equals(cp);
        for (Object actual : actuals) {
            if (match(actual)) {
                return !negative;
            }
        }
        return negative;
    }

    private boolean match(Object actual) {
        switch (cp) {
            case "=":
            case "<>":
            case "!=":
                return same(actual, value);
            case "in":
            case "not in":
                for (Object one : expected()) {
                    if (same(actual, one)) {
                        return true;
                    }
                }
                return false;
            case "like":
                return actual != null && actual.toString().matches(value.toString().replace("%", ".*").replace("_", "."));
            default:
                int order = compare(actual, value);
                switch (cp) {
                    case ">":
                        return order > 0;
                    case ">=":
                        return order >= 0;
                    case "<":
                        return order < 0;
                    case "<=":
                        return order <= 0;
                    default:
                        // Operators the platform defines beyond the ones listed above, such as "is
                        // null", fall through to here and throw in this stub.
                        throw new IllegalArgumentException("Unsupported compare: " + cp);
                }
        }
    }

    private Collection<?> expected() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().toList();
        }
        return Collections.singletonList(value);
    }

    private static Object normal(Object v) {
        if (v instanceof DynamicObject) {
            return normal(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString()).stripTrailingZeros();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        if ("true".equals(v)) {
            return "1";
        }
        if ("false".equals(v)) {
            return "0";
        }
        if (v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) v).stripTrailingZeros();
        }
        return v;
    }

    private static boolean same(Object a, Object b) {
        Object x = normal(a);
        Object y = normal(b);
        if (x == null || y == null) {
            return x == y || isBlank(x) && isBlank(y);
        }
        return x.equals(y);
    }

    private static boolean isBlank(Object v) {
        return v == null || "".equals(v) || BigDecimal.ZERO.equals(v);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        Object x = normal(a);
        Object y = normal(b);
        if (x == null || y == null) {
            return x == y ? 0 : x == null ? -1 : 1;
        }
        if (x instanceof Long && y instanceof BigDecimal) {
            return new BigDecimal((Long) x).compareTo((BigDecimal) y);
        }
        return ((Comparable) x).compareTo(y);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property == null ? "1=1" : property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return text.toString();
    }
}
