// Stand-in for the platform's AbstractBasePlugIn: the plug-in of a base-data edit form.
package kd.bos.base;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBasePlugIn extends AbstractFormPlugin {
}
