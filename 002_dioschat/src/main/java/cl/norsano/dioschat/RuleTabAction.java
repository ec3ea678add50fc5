/*
 * Holds the settings of one tab's action for a rule. The defaults (DEFAULT mode, empty text, no
 * color, no styling) leave the tab unchanged.
 */
package cl.norsano.dioschat;

public final class RuleTabAction {
    public RuleActionMode mode = RuleActionMode.DEFAULT;
    public String replacement = "";
    public RuleTextColor color = RuleTextColor.DEFAULT;
    public boolean bold = false;
    public boolean uppercase = false;

    public RuleTabAction() {}

    /**
     * A null mode becomes DEFAULT and a null replacement becomes "".
     */
    public RuleTabAction(RuleActionMode mode, String replacement) {
        this.mode = mode == null ? RuleActionMode.DEFAULT : mode;
        this.replacement = replacement == null ? "" : replacement;
    }
}
