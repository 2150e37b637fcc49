package kd.bos.form.control.model;

/**
 * A picture to insert into a document: where (a bookmark), from which URL and in what size.
 */
public class WebOfficeImage {

    private String field;

    private String url;

    /**
     * Width and height stay 0 until set, and the setters take any int, including zero or negative.
     */
    private int width;

    private int height;

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
