// Stand-in for the platform's Entity metadata: an entity (or an entry) and its table.
package kd.bos.metadata.entity;

public class Entity<T, K> {
    private final String tableName;

    public Entity(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }
}
