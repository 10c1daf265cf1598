/* Stand-in for the platform: a control showing html content. */
package kd.bos.form.control;

public class Html extends Control {
    private String content;

    public Html(String key) {
        super(key);
    }

    public void setConent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
