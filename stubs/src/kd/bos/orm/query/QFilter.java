// Stand-in of the host platform: a query filter, evaluated for real against the records of the
// store. A dotted path reads through references and entry collections; a filter on an entry
// collection matches when one entry matches (or the entry a query row is bound to).
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();
    private final List<QFilter> ors = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        ors.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** The properties this filter reads, used to find the entry collection a query expands. */
    public List<String> properties() {
        List<String> list = new ArrayList<>();
        list.add(property);
        ands.forEach(f -> list.addAll(f.properties()));
        ors.forEach(f -> list.addAll(f.properties()));
        return list;
    }

    public boolean test(DynamicObject object, Map<String, DynamicObject> binding) {
        boolean result = testSelf(object, binding);
        for (QFilter f : ands) {
            result = result && f.test(object, binding);
        }
        for (QFilter f : ors) {
            result = result || f.test(object, binding);
        }
        return result;
    }

    public static boolean testAll(QFilter[] filters, DynamicObject object, Map<String, DynamicObject> binding) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(object, binding)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject object, Map<String, DynamicObject> binding) {
        List<Object> actual = values(object, property, binding);
        if (actual.isEmpty()) {
            actual = Collections.singletonList(null);
        }
        switch (cp) {
            case "=":
                return actual.stream().anyMatch(a -> same(a, value));
            case "!=":
            case "<>":
                return actual.stream().anyMatch(a -> !same(a, value));
            case "in":
                return actual.stream().anyMatch(a -> candidates().stream().anyMatch(c -> same(a, c)));
            case "not in":
                return actual.stream().anyMatch(a -> candidates().stream().noneMatch(c -> same(a, c)));
            case ">":
                return actual.stream().anyMatch(a -> compare(a, value) > 0);
            case ">=":
                return actual.stream().anyMatch(a -> compare(a, value) >= 0);
            case "<":
                return actual.stream().anyMatch(a -> compare(a, value) < 0);
            case "<=":
                return actual.stream().anyMatch(a -> compare(a, value) <= 0);
            case "like":
                // Only % and _ are translated. Any other character of the pattern keeps its
                // regular-expression meaning here, where SQL LIKE takes it literally.
                String pattern = String.valueOf(value).replace("%", ".*").replace("_", ".");
                return actual.stream().anyMatch(a -> a != null && String.valueOf(a).matches(pattern));
            case "is null":
                return actual.stream().anyMatch(a -> a == null || "".equals(a));
            case "is not null":
                return actual.stream().anyMatch(a -> a != null && !"".equals(a));
            default:
                throw new IllegalArgumentException("compare operator not known: " + cp);
        }
    }

    private Collection<?> candidates() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Object> list = new ArrayList<>();
            for (long l : (long[]) value) {
                list.add(l);
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    /** The values a dotted path reads from an object; a reference or entry reads as its id. */
    public static List<Object> values(DynamicObject object, String path, Map<String, DynamicObject> binding) {
        List<Object> out = new ArrayList<>();
        collect(object, path.split("\\."), 0, "", binding, out);
        return out;
    }

    private static void collect(Object current, String[] segs, int i, String prefix, Map<String, DynamicObject> binding, List<Object> out) {
        if (i == segs.length) {
            out.add(current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current);
            return;
        }
        if (!(current instanceof DynamicObject)) {
            if (current == null) {
                out.add(null);
            }
            return;
        }
        String path = prefix.isEmpty() ? segs[i] : prefix + "." + segs[i];
        Object next = ((DynamicObject) current).get(segs[i]);
        if (next instanceof DynamicObjectCollection) {
            List<DynamicObject> entries = binding != null && binding.containsKey(path)
                    ? Collections.singletonList(binding.get(path)) : (DynamicObjectCollection) next;
            for (DynamicObject entry : entries) {
                collect(entry, segs, i + 1, path, binding, out);
            }
        } else {
            collect(next, segs, i + 1, path, binding, out);
        }
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        return v;
    }

    /**
     * Here a null on either side equals null, an empty string or anything reading as "0", so "= 0"
     * matches a null value and "!= 5" matches one too. In SQL, which the platform's filters run
     * as, any comparison with NULL is never true.
     */
    private static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return (a == null || "".equals(a) || "0".equals(String.valueOf(a))) && (b == null || "".equals(b) || "0".equals(String.valueOf(b)));
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        if (a instanceof java.util.Date && b instanceof java.util.Date) {
            return a.equals(b);
        }
        return "true".equals(a.toString()) ? "1".equals(b.toString()) || "true".equals(b.toString())
                : "true".equals(b.toString()) ? "1".equals(a.toString()) : a.toString().equals(b.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        // Null sorts below every value here, so "<" and "<=" match null values, while a SQL
        // comparison with NULL matches no row.
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Number || b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }
}
