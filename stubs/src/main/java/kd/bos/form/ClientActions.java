// Stand-in for the platform's ClientActions: builders of the actions the server sends the client.
package kd.bos.form;

public class ClientActions {
    public static WebOfficeActionBuilder createWebOfficeActionBuilder() {
        return new WebOfficeActionBuilder();
    }
}
