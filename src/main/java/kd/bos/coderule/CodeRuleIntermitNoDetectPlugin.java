/*
 * Runs gap ("断号") detection for the code rules picked by the opening form, either at once (manual)
 * or by scheduling a task (auto), and lets the user open the gap records found. The picked rule
 * ids arrive as one comma-separated custom parameter. A manual check runs each rule, joins the
 * resulting ids into the page cache and sets a detected flag; the view-data button reads that flag
 * and those ids back. An auto check only creates a task and sets a job flag. When the radio group
 * changes, these flags decide which of the four panes is shown, so the panes reflect what was
 * already done on this page.
 */
package kd.bos.coderule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.coderule.util.CodeRuleUtils;
import kd.bos.coderule.util.Util;
import kd.bos.coderule.util.intermitno.IntermitNoDetectDTO;
import kd.bos.coderule.util.intermitno.IntermitNoDetectUtil;
import kd.bos.coderule.util.intermitno.task.CreateDetectTaskUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * 编码规则 断号检测 动态表单插件
 */

public class CodeRuleIntermitNoDetectPlugin extends AbstractFormPlugin {

    /**
     * 手动检测组件key
     */
    private static final String MAN_BTN = "man_btn";
    /**
     * 自动检测组件key
     */
    private static final String AUTO_BTN = "auto_btn";
    /**
     * Keys passed to setPaneVisible to show the result pane of each mode; they are matched
     * ignoring case, unlike MAN_BTN and AUTO_BTN.
     */
    private static final String MAN_OVER = "man_over";
    private static final String AUTO_OVER = "auto_over";
    /**
     * Page-cache flag stored as the text "true" after a manual check finishes; both the view-data
     * button and the radio-group handler parse it.
     */
    private static final String HAS_DETECTED = "has_detected";
    /**
     * Page-cache flag stored as "true" once an auto-detection task has been created; used only
     * when switching panes.
     */
    private static final String HAS_ADD_JOB = "has_add_job";
    /**
     * Page-cache keys for comma-joined gap ids: PKS_KEY holds all gap ids and PKS_KEY_LOST the
     * lost ones, both written by a manual check.
     */
    private static final String PKS_KEY = "pks_key";
    private static final String PKS_KEY_LOST = "pks_key_lost";

    @Override
    public void initialize() {
        super.initialize();
        // Registers the three button keys that click dispatches on.
        addClickListeners(new String[] {"man_check_btn", "view_data_btn", "auto_check_btn"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A new form starts on the manual-check pane.
        setPaneVisible(MAN_BTN);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void click(EventObject event) {
        Control control = (Control)event.getSource();
        // Comma-separated rule ids from the caller, or null when none were passed; the view-data
        // branch reads it but does not use it.
        String pkValues = (String)this.getView().getFormShowParameter().getCustomParam("selectedCodeRuleIds");
        if("man_check_btn".equalsIgnoreCase(control.getKey())) {
            if(pkValues != null) {
                try {
                    List<String> allIntermitIds = new ArrayList<>();
                    List<String> lostIntermitIds = new ArrayList<>();
                    // Each segment is checked on its own, so "1001,1002" runs two detections and
                    // their id lists are appended in that order.
                    for (Object pk: pkValues.split(",")) {
                        // 逐一对编码规则执行手动检测, 分别获取两种断号id
                        IntermitNoDetectDTO intermitNoDetectDTO = IntermitNoDetectUtil.checkCodeRuleIntermitNo(pk);
                        allIntermitIds.addAll(intermitNoDetectDTO.getAllIntermitIds());
                        lostIntermitIds.addAll(intermitNoDetectDTO.getLostIntermitIds());
                    }
                    // 把id缓存到pageCache
                    if(!CollectionUtils.isEmpty(allIntermitIds)) {
                        setPksPageCache(allIntermitIds, PKS_KEY);
                    }
                    if(!CollectionUtils.isEmpty(lostIntermitIds)) {
                        setPksPageCache(lostIntermitIds, PKS_KEY_LOST);
                    }
                    // The flag is set even when no gaps were found, so view-data then opens the
                    // list with empty id lists.
                    this.getPageCache().put(HAS_DETECTED, Boolean.TRUE.toString());
                    setPaneVisible(MAN_OVER);
                } catch (Exception e) {
                    // Any failing rule ends the whole loop: nothing is cached, the flag stays
                    // unset and the pane does not change; the message shows the exception text
                    // plus its detail.
                    this.getView().showMessage(e.getMessage(), Util.exInfoToStr(e), MessageTypes.Default);
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("未选择编码规则!", "CodeRuleIntermitNoDetectPlugin_0", "bos-coderule"));
            }

        } else if("view_data_btn".equalsIgnoreCase(control.getKey())) {
            // 查看断号数据按钮
            if(Boolean.parseBoolean(this.getPageCache().get(HAS_DETECTED))) {
                // Missing cache keys become empty lists through getPksFromPageCache, so one kind
                // of id can be absent without error.
                CodeRuleUtils.openBillFormListByPks(this, "bos_coderule_intermitno", getPksFromPageCache(PKS_KEY), getPksFromPageCache(PKS_KEY_LOST));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("未执行手动检测!", "CodeRuleIntermitNoDetectPlugin_1", "bos-coderule"));
            }
        } else if("auto_check_btn".equalsIgnoreCase(control.getKey())) {
            if(pkValues == null) {
                this.getView().showTipNotification(ResManager.loadKDString("未选择编码规则!", "CodeRuleIntermitNoDetectPlugin_0", "bos-coderule"));
                return;
            }
            // No detection runs here; the ids are only handed to task creation, and the flag
            // records that a job exists.
            CreateDetectTaskUtil.createTask(pkValues.split(","));
            this.getPageCache().put(HAS_ADD_JOB, Boolean.TRUE.toString());
            setPaneVisible(AUTO_OVER);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Hides the controls keyed man_btn and auto_btn after every data bind; the panes
        // themselves are switched only through setPaneVisible.
        this.getView().setVisible(Boolean.FALSE, MAN_BTN, AUTO_BTN);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String proName = e.getProperty().getName();
        if ("radiogroup".equalsIgnoreCase(proName)) {
            // Reads only the first change row; values other than "man" or "auto" leave the panes
            // as they are.
            Object radioValue = e.getChangeSet()[0].getNewValue();
            if ("man".equals(radioValue)) {
                if(Boolean.parseBoolean(this.getPageCache().get(HAS_DETECTED))){
                    setPaneVisible(MAN_OVER);
                } else {
                    setPaneVisible(MAN_BTN);
                }
            } else if ("auto".equals(radioValue)) {
                if(Boolean.parseBoolean(this.getPageCache().get(HAS_ADD_JOB))){
                    setPaneVisible(AUTO_OVER);
                } else {
                    setPaneVisible(AUTO_BTN);
                }
            }
        }
        // The view is refreshed after every property change, not only radio-group changes.
        this.getView().updateView();
    }

    /**
     * Joins ids with commas, e.g. ["11","12","13"] becomes "11,12,13"; the list must hold at least
     * one element or get(0) throws.
     */
    private void setPksPageCache(List<String> allIntermitIds, String key) {
        StringBuilder sb = new StringBuilder();
        sb.append(allIntermitIds.get(0));
        for (int i = 1; i < allIntermitIds.size(); i++) {
            sb.append(',').append(allIntermitIds.get(i));
        }
        this.getPageCache().put(key, sb.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private List<Object> getPksFromPageCache(String key) {
        // Reverses setPksPageCache: "11,12" gives ["11","12"] typed as Object; an absent or empty
        // entry gives an immutable empty list.
        String cached = this.getPageCache().get(key);
        if(StringUtils.isNotEmpty(cached)) {
            List<String> pkList = Arrays.asList(cached.split(","));

            return Optional.ofNullable(pkList).map(Collection::stream).orElseGet(Stream::empty).map(x -> (Object)x).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * 设置可见
     * @param btnKey
     */
    private void setPaneVisible(String btnKey) {
        // Shows exactly one of the four panes and hides the other three; a key matching none of
        // the four changes nothing.
        if (MAN_BTN.equals(btnKey)) {
            this.getView().setVisible(Boolean.TRUE, "man_check_pane");
            this.getView().setVisible(Boolean.FALSE, "man_over_pane", "auto_check_pane", "auto_over_pane");
        } else if (AUTO_BTN.equals(btnKey)) {
            this.getView().setVisible(Boolean.TRUE, "auto_check_pane");
            this.getView().setVisible(Boolean.FALSE, "man_check_pane", "man_over_pane", "auto_over_pane");
        } else if(MAN_OVER.equalsIgnoreCase(btnKey)) {
            this.getView().setVisible(Boolean.TRUE, "man_over_pane");
            this.getView().setVisible(Boolean.FALSE, "man_check_pane", "auto_check_pane", "auto_over_pane");
        } else if (AUTO_OVER.equalsIgnoreCase(btnKey)) {
            this.getView().setVisible(Boolean.TRUE, "auto_over_pane");
            this.getView().setVisible(Boolean.FALSE, "man_check_pane", "man_over_pane", "auto_check_pane");
        }
    }
}
