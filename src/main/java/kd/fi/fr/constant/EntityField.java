package kd.fi.fr.constant;

/**
 * 实体字段工具
 */
public class EntityField {

    private EntityField() {
    }

    /**
     * Joins field names into a select list for the query services, e.g. {"billno", "billstatus"}
     * gives "billno,billstatus". Null or empty input gives "".
     */
    public static String buildSelectField(String... fields) {
        if (fields == null || fields.length == 0) {
            return "";
        }
        return String.join(",", fields);
    }
}
