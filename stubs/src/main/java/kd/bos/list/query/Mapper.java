// Stand-in for the platform's list Mapper: which field of a row fills which property.
package kd.bos.list.query;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class Mapper {
    public int index;
    public IDataEntityProperty property;
}
