// Stand-in for the platform's OpenStyle.
package kd.bos.form;

public class OpenStyle {
    private ShowType showType = ShowType.MainNewTabPage;
    private String targetKey;

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public ShowType getShowType() {
        return showType;
    }

    /** The container the form opens in. */
    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }
}
