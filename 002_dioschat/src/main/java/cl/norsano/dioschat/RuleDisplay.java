/*
 * What a matched rule asks the display to do. none() is the neutral value: nothing is changed.
 */
package cl.norsano.dioschat;

record RuleDisplay(RuleActionMode mode, String replacement, String ruleName, RuleTextColor color, boolean bold, boolean uppercase) {

    static RuleDisplay none() {
        return new RuleDisplay(RuleActionMode.DEFAULT, "", "", RuleTextColor.DEFAULT, false, false);
    }
}
