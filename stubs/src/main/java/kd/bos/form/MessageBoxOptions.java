// Stand-in for the platform's MessageBoxOptions.
package kd.bos.form;

public enum MessageBoxOptions {
    OKCancel, OK, YesNo
}
