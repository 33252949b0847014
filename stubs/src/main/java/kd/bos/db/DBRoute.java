// Stand-in of the host platform's kd.bos.db class: DBRoute (which database a call goes to).
package kd.bos.db;

/** A database route, named by its key. The stand-in has one in-memory store, so it is only carried along. */
public final class DBRoute {

    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DBRoute)) {
            return false;
        }
        String other = ((DBRoute) o).routeKey;
        return routeKey == null ? other == null : routeKey.equals(other);
    }

    @Override
    public int hashCode() {
        return routeKey == null ? 0 : routeKey.hashCode();
    }

    @Override
    public String toString() {
        return "DBRoute(" + routeKey + ")";
    }
}
