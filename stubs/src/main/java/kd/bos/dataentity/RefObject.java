// Stand-in for the platform's RefObject: a value passed by reference, which the callee may replace.
package kd.bos.dataentity;

public class RefObject<T> {
    public T argvalue;

    public RefObject(T argvalue) {
        this.argvalue = argvalue;
    }
}
