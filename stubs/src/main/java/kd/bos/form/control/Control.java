// Stand-in for the platform's Control: a control of a form, known by its key.
package kd.bos.form.control;

public class Control {
    protected String key;

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
