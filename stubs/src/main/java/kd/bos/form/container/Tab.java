// Stand-in for the platform's Tab: a tab container; activating a tab brings the open page of that id to the front.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Tab extends Control {
    public void activeTab(String pageId) {
        // Goes by page id and throws on a page not open, unlike the platform, which selects the
        // tab page with that key.
        view.getView(pageId).activate();
    }
}
