// Stand-in for the platform's Label: a text on a form; a new text is shown.
package kd.bos.form.control;

import kd.bos.standin.Screen;

public class Label extends Control {
    private String text;

    public void setText(String text) {
        if (!text.equals(this.text)) {
            Screen.show("label " + key + ": " + text);
        }
        this.text = text;
    }
}
