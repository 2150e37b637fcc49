// Stand-in for the platform's BasedataEntityType: a base-data entity, numbered by its number field.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name, String alias) {
        super(name, alias);
    }

    public String getNumberProperty() {
        return "number";
    }
}
