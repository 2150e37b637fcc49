package kd.bos.form.control.model;

/**
 * The kind of a new document.
 */
public enum WebOfficeFileType {
    word, excel, ppt;

    /**
     * Returns the constant's name as spelled, e.g. "word", so renaming a constant changes the
     * value.
     */
    public String getValue() {
        return name();
    }
}
