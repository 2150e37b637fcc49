// Stand-in for the platform's CompareType: a way of comparing that a filter column offers.
package kd.bos.entity.filter;

public class CompareType {
    private final String id;

    public CompareType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
