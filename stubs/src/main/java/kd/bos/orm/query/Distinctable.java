// Stand-in for the platform's Distinctable: how a query makes its rows distinct.
package kd.bos.orm.query;

public interface Distinctable {
}
