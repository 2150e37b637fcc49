// Stand-in for the platform's DataType: the type of a DataSet field.
package kd.bos.algo;

public enum DataType {
    IntegerType, LongType, StringType
}
