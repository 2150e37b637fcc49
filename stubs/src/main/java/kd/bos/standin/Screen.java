// Stand-in for the platform's client: the forms open now, and what they have shown since the runner last looked.
package kd.bos.standin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;

public final class Screen {
    private static final Deque<FormView> OPEN = new ArrayDeque<>();
    private static final List<String> SHOWN = new ArrayList<>();
    private static FormView main;

    private Screen() {
    }

    /** Opens a form (or, for a ListShowParameter, a list) over its parent, or on its own when parent is null. */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        FormView view = parameter instanceof ListShowParameter
                ? new ListView((ListShowParameter) parameter, parent) : new FormView(parameter, parent);
        boolean inContainer = parent != null && parameter.getOpenStyle().getShowType() == kd.bos.form.ShowType.InContainer;
        if (inContainer) {
            parent.embedded.put(view.getPageId(), view);
        } else {
            OPEN.push(view);
        }
        show("opened " + view.describe() + (inContainer ? " in a container of " + parent.getFormShowParameter().getFormId() : ""));
        try {
            view.open();
        } catch (RuntimeException e) {
            OPEN.remove(view);
            if (inContainer) {
                parent.embedded.remove(view.getPageId());
            }
            throw e;
        }
        return view;
    }

    static void closed(FormView view) {
        OPEN.remove(view);
        OPEN.removeAll(view.embedded.values());
        if (view.getParentView() != null) {
            ((FormView) view.getParentView()).embedded.remove(view.getPageId());
        }
        show("closed " + view.describe());
    }

    /** The form opened last that is still open. */
    public static FormView current() {
        if (OPEN.isEmpty()) {
            throw new IllegalStateException("no form is open");
        }
        return OPEN.peek();
    }

    public static boolean isEmpty() {
        return OPEN.isEmpty();
    }

    public static void show(String line) {
        SHOWN.add(line);
    }

    public static List<String> drain() {
        List<String> lines = new ArrayList<>(SHOWN);
        SHOWN.clear();
        return lines;
    }

    /** The open form of a page id, or null. */
    static FormView find(String pageId) {
        for (FormView view : OPEN) {
            if (view.getPageId().equals(pageId)) {
                return view;
            }
        }
        return null;
    }

    /** Brings an open view to the front: it becomes the current form. */
    public static void activate(FormView view) {
        OPEN.remove(view);
        OPEN.push(view);
        show("activated " + view.describe());
    }

    /** A user clicks the tab of the open form (or list), or of a page shown in its container, of this number. */
    public static void tab(String number) {
        for (FormView view : OPEN) {
            List<FormView> tabs = new ArrayList<>(view.embedded.values());
            tabs.add(0, view);
            for (FormView tab : tabs) {
                if (number.equalsIgnoreCase(tab.parameter.getFormId()) || number.equalsIgnoreCase(tab.entityNumber())) {
                    activate(tab);
                    return;
                }
            }
        }
        throw new IllegalArgumentException("no open form " + number);
    }

    /** The platform's main window: a form a menu opens is its page, shown in its tab container (_submaintab_). */
    static FormView mainWindow() {
        if (main == null) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bos_portal");
            main = new FormView(parameter, null);
            main.open();
        }
        return main;
    }
}
