// Stand-in for the platform's DBRoute: every route leads to the one stand-in database.
package kd.bos.db;

public class DBRoute {
    public static final DBRoute log = new DBRoute("log");
    public static final DBRoute basedata = new DBRoute("basedata");
    public static final DBRoute base = new DBRoute("base");
    public static final DBRoute meta = new DBRoute("meta");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }
}
