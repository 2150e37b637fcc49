// Stand-in for the platform's MessageBoxResult.
package kd.bos.form;

public enum MessageBoxResult {
    Cancel(2), Yes(6), No(7), OK(1);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
