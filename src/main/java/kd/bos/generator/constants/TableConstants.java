package kd.bos.generator.constants;

/**
 * 编码生成器的表常量: the code-rule tables' names, for the classes that implement it.
 */
public interface TableConstants {
}
