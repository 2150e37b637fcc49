// Stand-in for the platform's ListFilterParameter: the filters of a list.
package kd.bos.list;

public class ListFilterParameter extends FilterParameter {
}
