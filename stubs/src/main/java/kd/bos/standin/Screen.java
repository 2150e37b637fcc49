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
}
