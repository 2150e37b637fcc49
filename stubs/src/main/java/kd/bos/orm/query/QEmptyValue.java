// Stand-in for the platform's QEmptyValue: the value of a filter that tests for an empty field.
package kd.bos.orm.query;

public class QEmptyValue {
}
