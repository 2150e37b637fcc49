/*
 * Copies a code rule object and prefixes the copy's name with a localized tag.
 * getCloneAndAddFastTag combines the copy and the prefix so the source object keeps its name.
 */
package kd.bos.coderule.util;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

public class CodeRuleFastUtil {
	
	public static DynamicObject cloneCodeRuleObj(DynamicObject coderuleObj) {
		return (DynamicObject) new CloneUtils(true, false).clone(coderuleObj);
	}
	
	public static void addFastTag(DynamicObject coderuleObj) {
		// Changes the object in place, so calling it twice adds the tag twice.
		coderuleObj.set("name", getTagName() + coderuleObj.getString("name"));
	}
	
	public static String getTagName() {
		return ResManager.loadKDString("【高可靠】", "CodeRuleFastUtil_1", "bos-coderule");
	}
	
	/**
	 * The copy is made before tagging so the tag never reaches the caller's object.
	 */
	public static DynamicObject getCloneAndAddFastTag(DynamicObject coderuleObj) {
		DynamicObject dynamicObject = cloneCodeRuleObj(coderuleObj);
		addFastTag(dynamicObject);
		return dynamicObject;
	}
	
}
