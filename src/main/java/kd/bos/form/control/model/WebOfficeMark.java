/*
 * Holds a bookmark name and its text as a plain mutable pair with no checks; the no-argument
 * constructor leaves both null until the setters fill them.
 */
package kd.bos.form.control.model;

/**
 * A bookmark (field) of a document and the text it holds.
 */
public class WebOfficeMark {

    private String field;

    private String value;

    public WebOfficeMark() {
    }

    public WebOfficeMark(String field, String value) {
        this.field = field;
        this.value = value;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
