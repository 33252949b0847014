// Stand-in of the host platform's QFilter: one condition on a property path ("=", "!=", "in"),
// to which and()/or() join further filters in place, evaluated left to right.
package kd.bos.orm.query;

import kd.bos.dataentity.entity.DynamicObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;

/**
 * Tests rows in memory: test() reads the property's value and field type through the caller's
 * reader and compares them by =, !=, <> or in (any other operator throws), then matches() folds in
 * each joined filter in order, giving and and or equal rank. A property written as a number is
 * compared as that number, not read from the row.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> joined = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        joined.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        joined.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Adds every property path this filter and its joined filters name. */
    public void collectProperties(Set<String> paths) {
        if (!isNumber(property)) {
            paths.add(property);
        }
        for (Object[] join : joined) {
            ((QFilter) join[1]).collectProperties(paths);
        }
    }

    /**
     * Whether a row holds this filter. The reader gives, for a path, {value, field type}.
     */
    public boolean matches(BiFunction<String, Integer, Object> reader) {
        boolean result = test(reader);
        for (Object[] join : joined) {
            boolean other = ((QFilter) join[1]).matches(reader);
            result = "and".equals(join[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean test(BiFunction<String, Integer, Object> reader) {
        Object actual;
        String type;
        if (isNumber(property)) {
            actual = new BigDecimal(property);
            type = "decimal";
        } else {
            actual = reader.apply(property, 0);
            type = (String) reader.apply(property, 1);
        }
        switch (cp.trim().toLowerCase()) {
            case "=":
                return same(type, actual, value);
            case "!=":
            case "<>":
                return !same(type, actual, value);
            case "in":
                Collection<?> values = value instanceof Collection ? (Collection<?>) value
                        : Arrays.asList((Object[]) value);
                for (Object v : values) {
                    if (same(type, actual, v)) {
                        return true;
                    }
                }
                return false;
            default:
                throw new IllegalArgumentException("compare operator not supported: " + cp);
        }
    }

    private static boolean same(String type, Object actual, Object expected) {
        Object left = DynamicObject.convert(type, actual);
        Object right = DynamicObject.convert(type, expected);
        if (left instanceof DynamicObject) {
            left = ((DynamicObject) left).getPkValue();
            right = right instanceof DynamicObject ? ((DynamicObject) right).getPkValue() : right;
        }
        if (left == null || right == null) {
            return left == right;
        }
        if (left instanceof BigDecimal && right instanceof BigDecimal) {
            return ((BigDecimal) left).compareTo((BigDecimal) right) == 0;
        }
        return left.equals(right);
    }

    private static boolean isNumber(String text) {
        return text.matches("-?\\d+(\\.\\d+)?");
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (joined.isEmpty() ? "" : " " + joined.size() + " joined");
    }
}
