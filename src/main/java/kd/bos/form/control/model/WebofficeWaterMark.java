/*
 * Carries a watermark's text, color and size as plain mutable values with no checks; until set,
 * the size stays 0 and the text and color stay null.
 */
package kd.bos.form.control.model;

/**
 * A text watermark laid over every page of a document.
 */
public class WebofficeWaterMark {

    private String text;

    private String color;

    private int size;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
