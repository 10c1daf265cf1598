/* Stand-in for the platform: where and how a form opens (tab target key, show type). */
package kd.bos.form;

public class OpenStyle {
    private String targetKey;
    private ShowType showType;

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
