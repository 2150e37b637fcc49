// Stand-in for the platform's DBRoute: every route leads to the one stand-in database.
package kd.bos.db;

public class DBRoute {
    public static final DBRoute log = new DBRoute("log");
    public static final DBRoute basedata = new DBRoute("basedata");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }

    public static final DBRoute meta = new DBRoute("meta");
}
