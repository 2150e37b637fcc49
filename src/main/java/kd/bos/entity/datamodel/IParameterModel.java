package kd.bos.entity.datamodel;

/**
 * The data model of a parameter form.
 */
public interface IParameterModel {
    /** A custom parameter the parameter form was opened with. */
    Object getCustomParam(String key);
}
