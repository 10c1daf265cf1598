/* Stand-in for the platform: marks a plugin that listens to item clicks. */
package kd.bos.form.control.events;

public interface ItemClickListener {
}
