// Stand-in for the platform's FilterContainerInitEvent: the filter container being set up, with its scheme view.
package kd.bos.form.control.events;

import java.util.EventObject;

import kd.bos.filter.SchemeFilterView;

public class FilterContainerInitEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient SchemeFilterView schemeFilterView;

    public FilterContainerInitEvent(Object source, SchemeFilterView schemeFilterView) {
        super(source);
        this.schemeFilterView = schemeFilterView;
    }
}
