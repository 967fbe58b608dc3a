/*
 * Base for a labelled action that carries an integer code and runs onAction.
 */
package options;

public abstract class Action {
    public final String label;
    public final int code;

    public abstract void onAction();

    public Action(String label, int code) {
        this.label = label;
        this.code = code;
    }

}
