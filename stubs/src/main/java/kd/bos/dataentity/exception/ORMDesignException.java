// Stand-in for the platform's ORMDesignException: a property the entity does not have.
package kd.bos.dataentity.exception;

public class ORMDesignException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ORMDesignException(String message) {
        super(message);
    }
}
