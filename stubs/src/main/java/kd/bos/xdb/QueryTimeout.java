// Stand-in for the platform's QueryTimeout: the time limit of the statements run while it is open. The stand-in
// runs every statement to its end.
package kd.bos.xdb;

public class QueryTimeout implements AutoCloseable {
    @Override
    public void close() {
    }
}
