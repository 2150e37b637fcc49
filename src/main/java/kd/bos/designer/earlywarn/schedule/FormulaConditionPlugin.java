package kd.bos.designer.earlywarn.schedule;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The base plug-in of the warn schedule editor.
 */
public class FormulaConditionPlugin extends AbstractFormPlugin {
}
