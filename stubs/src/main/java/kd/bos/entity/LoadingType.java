// Stand-in for the platform's LoadingType: the kind of loading mask a page shows.
package kd.bos.entity;

public enum LoadingType {
    Default(0);

    private final int type;

    LoadingType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
