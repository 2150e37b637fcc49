// Stand-in for the platform's IDataModelChangeListener: hears the changes of a form's fields.
package kd.bos.entity.datamodel.events;

public interface IDataModelChangeListener {
    void propertyChanged(PropertyChangedArgs e);
}
