/*
 * Drives the early-warn object designer by calling EarlyWarnDesignerEditPlugin's show with an
 * object number, then scripts commands through run and checks the transcript and T_EW_EARLYWARN.
 * Before each test, seed loads earlywarn_designer.txt. As the assertions show, EW_PO_AMOUNT is
 * node ew1 with extension ew1e, and EW_ORG and EW_PO_OTHER exist as well. The tests cover field
 * locking without permission, switching nodes with validation, plugin dialogs, extend limits,
 * deletion applied on save, save checks, XML editing and the close confirmation.
 */
package kd.bos.designer.earlywarn.warn;

import static kd.bos.standin.Scenarios.column;
import static kd.bos.standin.Scenarios.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.standin.Scenarios;

/** The jobs of the early-warn object designer, run from the runner on the data the scenario earlywarn_designer seeds. */
class EarlyWarnDesignerTest {
    /**
     * Callers append the quoted number of the object to open.
     */
    private static final String OPEN = "call kd.bos.designer.earlywarn.warn.EarlyWarnDesignerEditPlugin show ";
    /**
     * One enabled message-compiler plugin entry, in the form the plugin dialog returns and the
     * field stores.
     */
    private static final String COMPILER = "{\"className\":\"kd.bos.service.earlywarn.impl.DefaultBillMessageCompiler\",\"enabled\":true}";

    @BeforeEach
    void seed() throws IOException {
        // the designer opens over the list of early-warn objects
        Scenarios.seed("earlywarn_designer.txt", new String[] {
                "T_META_BIZAPP", "T_META_FORMDESIGN", "T_META_ENTITYOBJECT", "T_EW_EARLYWARN", "T_LOG_APP"}, "list warn_earlywarn");
    }

    @Test
    void opensTheObjectWithItsExtensionsAndLocksTheFieldsWithoutPermission() {
        // The permission property is set for the first open only, which shows the fields disabled,
        // and cleared before the second open.
        String out = run("call java.lang.System setProperty \"bos.perm.denied\" \"warn_earlywarn:4715a0df000000ac\"",
                OPEN + "\"EW_PO_AMOUNT\"", "close", "call java.lang.System clearProperty \"bos.perm.denied\"",
                OPEN + "\"EW_PO_AMOUNT\"", "show", "close");

        assertTrue(out.contains("tree tree_view: ew1 EW_PO_AMOUNT 大额采购订单, ew1e EW_PO_AMOUNT_extend 大额采购订单（扩展）"), out);
        assertTrue(out.contains("disabled: number, name, data_source, condition_form, plugin_get_data"), out);
        assertTrue(out.contains("fields: id= number=EW_PO_AMOUNT name=大额采购订单 data_source=ew_purchaseorder"), out);
    }

    @Test
    void switchingNodeKeepsTheEditsAndRefusesABadNumberOrName() {
        // An edit on ew1 survives a switch to ew1e and back. Switching away is refused with a tip
        // when the number is empty, when it is the number of another object, or when the name is
        // empty.
        String out = run(OPEN + "\"EW_PO_AMOUNT\"", "set name 改名", "node tree_view ew1e", "show", "node tree_view ew1",
                "show", "set number", "node tree_view ew1e", "set number EW_PO_OTHER", "node tree_view ew1e",
                "set number EW_PO_AMOUNT", "set name", "node tree_view ew1e", "close", "answer Yes");

        assertTrue(out.contains("number=EW_PO_AMOUNT_extend name=大额采购订单（扩展）"), out);
        assertTrue(out.contains("number=EW_PO_AMOUNT name=改名"), out);
        assertTrue(out.contains("tip: 请输入业务预警对象编码。"), out);
        assertTrue(out.contains("tip: 该编码已经被其他业务预警对象使用。"), out);
        assertTrue(out.contains("tip: 请输入业务预警对象名称。"), out);
    }

    @Test
    void registeredPluginsGoIntoTheirFieldAsJson() {
        // The first plugin dialog starts empty and returns COMPILER. The second opens with that
        // plugin and closes without a return, so the field keeps it.
        String out = run(OPEN + "\"EW_PO_AMOUNT\"", "click plugin_custom_receiver", "return {\"value\":[" + COMPILER + "]}",
                "click plugin_custom_receiver", "close", "show", "close", "answer Yes");

        assertTrue(out.contains("opened form warn_earlywarn_plugins {formId=warn_earlywarn_designer, plugins=[]}"), out);
        assertTrue(out.contains("opened form warn_earlywarn_plugins {formId=warn_earlywarn_designer, plugins=[" + COMPILER + "]}"), out);
        assertTrue(out.contains("plugin_custom_receiver=[" + COMPILER + "]"), out);
    }

    @Test
    void onlyALeafExtendsWithAShortNumberAndAtMostTenNodes() {
        // Extending ew1 again is refused because it already has an extension, and a 30-character
        // number gives the too-long tip. ew1 and ew1e count toward the limit of ten, so the
        // extends made with numbers E1 to E8 fill the tree and the one made with E9 is refused.
        List<String> lines = new ArrayList<>(Arrays.asList(OPEN + "\"EW_PO_AMOUNT\"", "click btn_extend", "node tree_view ew1e",
                "set number EW_PURCHASE_ORDER_AMOUNT_EXT_1", "click btn_extend", "set number E1", "click btn_extend"));
        // Adds a set and extend for each of E2 to E9.
        for (int i = 2; i <= 9; i++) {
            lines.add("set number E" + i);
            lines.add("click btn_extend");
        }
        lines.add("close");
        lines.add("answer Yes");
        String out = run(lines.toArray(new String[0]));

        assertTrue(out.contains("tip: 业务预警对象只能扩展一次。"), out);
        assertTrue(out.contains("tip: 新扩展的预警对象编码过长，请缩短编码长度，否则将无法保存入库。"), out);
        assertTrue(out.contains(", ew1e E1 大额采购订单（扩展）, "), out);
        assertTrue(out.contains(" E1_extend 大额采购订单（扩展）"), out);
        assertTrue(out.contains(" E8_extend 大额采购订单（扩展）") && !out.contains("E9_extend"), out);
        assertTrue(out.contains("tip: 业务预警对象最多允许扩展10次。"), out);
    }

    @Test
    void deletingMarksTheNodeAndLeavesTheDatabaseWithTheSave() {
        // Deleting the root is refused. Deleting ew1e removes it from the tree at once, but its
        // database row goes only with btn_save, after which the client list shows three rows.
        String out = run(OPEN + "\"EW_PO_AMOUNT\"", "click btn_del", "node tree_view ew1e", "click btn_del", "show",
                "click btn_save", "close");

        assertTrue(out.contains("tip: 业务预警对象根节点不允许删除。"), out);
        assertTrue(out.contains("tree tree_view: ew1 EW_PO_AMOUNT 大额采购订单\n  tree tree_view focus: ew1"), out);
        assertTrue(out.contains("client updated: list warn_earlywarn, 3 row(s)"), out);
        // After the save only the root is left under master ew1.
        assertEquals(Arrays.asList("ew1"), column("select FID from T_EW_EARLYWARN where FMASTERID = 'ew1'"));
        assertEquals(Arrays.asList("删除成功。", "保存成功。"), column("select FOPDESCRIPTIONE from T_LOG_APP"));
    }

    @Test
    void savingStoresTheNodesUnlessTheirDataSourcesOrPluginsAreWrong() {
        // A data source that cannot be found blocks the save. With bos_org set, two
        // message-handler plugins are refused because the handler takes a single plugin. After
        // they are cleared, a new extension EW_NEW is added and the save succeeds.
        String out = run(OPEN + "\"EW_PO_AMOUNT\"", "node tree_view ew1e", "set data_source ew_no_such_bill", "click btn_save",
                "set data_source bos_org", "click plugin_message_handler", "return {\"value\":[" + COMPILER + "," + COMPILER + "]}",
                "click btn_save", "click plugin_message_handler", "return {\"value\":[]}", "click btn_extend",
                "set number EW_NEW", "click btn_save", "close");

        assertTrue(out.contains("tip: 未能找到预警对象大额采购订单（扩展）设置的数据源：ew_no_such_bill。"), out);
        assertTrue(out.contains("tip: 预警对象：大额采购订单（扩展）消息处理插件为单插件机制，请检查。"), out);
        assertTrue(out.contains("success: 保存成功。"), out);
        // For nodes of master ew1 the query appends the parent id, shown as null when empty, and
        // the leaf flag. EW_NEW hangs under ew1e and is now the only leaf.
        assertEquals(Arrays.asList("EW_NEW|ew1e|1", "EW_ORG", "EW_PO_AMOUNT|null|0", "EW_PO_AMOUNT_extend|ew1|0", "EW_PO_OTHER"),
                column("select FNUMBER || case when FMASTERID = 'ew1' then '|' || coalesce(nullif(FPARENTID, ''), 'null') || '|' || FISLEAF "
                        + "else '' end from T_EW_EARLYWARN order by FNUMBER"));
        assertTrue(column("select FDATA from T_EW_EARLYWARN where FNUMBER = 'EW_PO_AMOUNT_extend'").get(0).contains("\"bos_org\""));
    }

    @Test
    void theXmlOfANodeHoldsWhatDiffersFromItsParentAndChangesIt() {
        // The XML for ew1e lists only number, name and message compilers, the parts that differ
        // from its parent. The returned XML changes number, name and condition form and leaves the
        // plugin fields empty. EW_ORG's XML opens with readOnly true.
        String out = run(OPEN + "\"EW_PO_AMOUNT\"", "node tree_view ew1e", "click btn_xml",
                "return \"<EarlyWarn><Number>EW_X</Number><Name>XML改名</Name><ConditionFormId>bos_org</ConditionFormId></EarlyWarn>\"",
                "show", "close", OPEN + "\"EW_ORG\"", "click btn_xml", "close", "close");

        assertTrue(out.contains("{xml=<EarlyWarn><Number>EW_PO_AMOUNT_extend</Number><Name>大额采购订单（扩展）</Name>"
                + "<MessageCompilers><Plugin className=\"kd.bos.service.earlywarn.impl.DefaultBillMessageCompiler\" enabled=\"true\"/>"
                + "</MessageCompilers></EarlyWarn>, readOnly=false}"), out);
        assertTrue(out.contains("number=EW_X name=XML改名 data_source=ew_purchaseorder condition_form=bos_org "
                + "plugin_get_data=[] plugin_write_out=[] plugin_message_compiler=[]"), out);
        assertTrue(out.contains("<Number>EW_ORG</Number>") && out.contains("readOnly=true}"), out);
    }

    @Test
    void xmlWithAnUnknownDataSourceTypeIsRefusedAndLeavesTheNode() {
        // ORDER is not an accepted DataSourceType, so the XML is rejected and the node keeps its
        // number, name and data source.
        String out = run(OPEN + "\"EW_PO_AMOUNT\"", "click btn_xml",
                "return \"<EarlyWarn><Number>EW_X</Number><DataSourceType>ORDER</DataSourceType></EarlyWarn>\"", "show", "close");

        assertTrue(out.contains("error: 业务预警对象的XML不正确："), out);
        assertTrue(out.contains("number=EW_PO_AMOUNT name=大额采购订单 data_source=ew_purchaseorder"), out);
    }

    @Test
    void closingWithChangesAsksFirst() {
        // The unchanged form closes without a prompt. After the rename, No keeps it open and Yes
        // closes it, giving two closes and two confirms.
        String out = run(OPEN + "\"EW_PO_AMOUNT\"", "close", OPEN + "\"EW_PO_AMOUNT\"", "set name 改名", "close", "answer No",
                "close", "answer Yes");

        assertEquals(2, out.split("closed form warn_earlywarn_designer", -1).length - 1, out);
        assertEquals(2, out.split("confirm: 检测到您有更改内容，是否不保存直接退出？", -1).length - 1, out);
    }
}
