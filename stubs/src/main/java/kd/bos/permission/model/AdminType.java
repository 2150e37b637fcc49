// Stand-in for the platform's AdminType: the kinds of administrator a user can be.
package kd.bos.permission.model;

public enum AdminType {
    Administrator
}
