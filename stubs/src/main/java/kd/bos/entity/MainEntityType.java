// Stand-in for the platform's MainEntityType: the type of an entity read from its metadata file.
package kd.bos.entity;

public class MainEntityType extends EntityType {
    public MainEntityType(String name, String alias) {
        super(name, alias);
    }
}
