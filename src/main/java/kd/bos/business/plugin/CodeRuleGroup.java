package kd.bos.business.plugin;

/**
 * 编码规则分组: a group of a code rule whose numbering a save updates, kept per data by CodeRuleOpStatusRecord.
 */
public class CodeRuleGroup {
}
