/*
 * Wires this plugin and two anonymous listeners to the WebOffice control with key webofficeap.
 * Each upload passes an Office-extension filter, and the name of a kept upload goes into the page
 * cache under keptFile. The close listeners read that cache entry. Data reports reach the four
 * overridden data-listener methods, and each shows the report's "data" value as a tip.
 */
package kd.bos.form.control.sample;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.control.WebOffice;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.control.events.webOffice.WebOfficeCloseListener;
import kd.bos.form.control.events.webOffice.WebOfficeDataListener;
import kd.bos.form.control.events.webOffice.event.WebOfficeAfterClosedEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeDataEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * An example of a form holding the WebOffice control (key webofficeap): it hears the files the editor uploads, the
 * data it reports and its close, and shows what they bring. It keeps only Office documents; an editor closed before
 * any document was kept is not handed on to the second close listener.
 */
public class WebOfficeSamplePlugin extends AbstractFormPlugin
        implements UploadListener, WebOfficeDataListener, WebOfficeCloseListener {

    private static final String KEPT = "keptFile";

    @Override
    public void registerListener(EventObject e) {
        WebOffice webOffice = getControl("webofficeap");
        webOffice.addUploadListener(this);
        // A second upload listener, registered after this plugin; it only shows the first uploaded
        // file's name.
        webOffice.addUploadListener(new UploadListener() {
            @Override
            public void upload(UploadEvent evt) {
                getView().showTipNotification("attached " + fileName(evt));
            }
        });
        webOffice.addDataListener(this);
        webOffice.addCloseListener(this);
        // Reads keptFile when the close arrives, so the text reflects the latest upload kept by
        // afterUpload.
        webOffice.addCloseListener(evt -> getView().showTipNotification("editor closed, kept " + getPageCache().get(KEPT)));
    }

    @Override
    public void upload(UploadEvent evt) {
        String name = fileName(evt);
        // The whole name must end in one of the three extensions, in lower case only:
        // "Report.docx" passes, while "Report.DOCX" and "report.doc" are refused.
        if (!name.matches(".*\\.(docx|xlsx|pptx)")) {
            evt.setCancel(true);
            getView().showTipNotification("refused " + name + ": not an Office document");
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // Overwrites any earlier name, so only the latest kept upload is remembered.
        getPageCache().put(KEPT, fileName(evt));
        // This plugin never puts "version" in the cache, so the tip shows whatever another part
        // stored there, or null.
        getView().showTipNotification("kept " + fileName(evt) + ", version " + getPageCache().get("version"));
    }

    private static String fileName(UploadEvent evt) {
        // Only the first URL entry is read, cast to a Map; a missing "name" gives the text "null",
        // which then fails the extension check.
        return String.valueOf(((Map<?, ?>) evt.getUrls()[0]).get("name"));
    }

    @Override
    public void afterClosed(WebOfficeAfterClosedEvent e) {
        // With no file kept, the close is cancelled, so the second close listener's notice does
        // not follow this one.
        if (getPageCache().get(KEPT) == null) {
            e.setCancel(true);
            getView().showTipNotification("editor closed, no document kept");
        }
    }

    @Override
    public void allFields(WebOfficeDataEvent e) {
        show("bookmarks", e);
    }

    @Override
    public void docChanged(WebOfficeDataEvent e) {
        show("document changed", e);
    }

    @Override
    public void allCheckBoxes(WebOfficeDataEvent e) {
        show("check boxes", e);
    }

    @Override
    public void openStatus(WebOfficeDataEvent e) {
        show("opened", e);
    }

    private void show(String what, WebOfficeDataEvent e) {
        getView().showTipNotification(what + ": " + e.getData().get("data"));
    }
}
