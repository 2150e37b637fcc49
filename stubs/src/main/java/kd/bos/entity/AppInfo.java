// Stand-in for the platform's AppInfo: an application of the platform, kept as a row of bos_devportal_bizapp.
package kd.bos.entity;

public class AppInfo {
    private final String id;
    private final String name;

    public AppInfo(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
