package kd.bos.form.control.model;

/**
 * A check box of a document and whether it is ticked.
 */
public class WebOfficeCheckBox {

    /**
     * Both fields are final, so a box's state cannot change after it is built.
     */
    private final String id;

    private final boolean checked;

    public WebOfficeCheckBox(String id, boolean checked) {
        this.id = id;
        this.checked = checked;
    }

    public String getId() {
        return id;
    }

    public boolean isChecked() {
        return checked;
    }
}
