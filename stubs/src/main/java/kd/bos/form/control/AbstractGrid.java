// Stand-in for the platform's AbstractGrid: a control that shows rows.
package kd.bos.form.control;

public class AbstractGrid extends Control {
}
