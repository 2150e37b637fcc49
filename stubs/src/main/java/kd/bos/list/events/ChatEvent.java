// Stand-in for the platform's ChatEvent: a chat about a list row is about to start.
package kd.bos.list.events;

import java.util.EventObject;

public class ChatEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private boolean cancel;

    public ChatEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
