/*
 * Ways a rule condition combines with the result so far, each with a Spanish label.
 */
package cl.norsano.dioschat;

public enum RuleJoin {
    FIRST("Primera"),
    AND("Y"),
    OR("O"),
    AND_NOT("Y NO"),
    OR_NOT("O NO");

    private final String label;
    RuleJoin(String label) { this.label = label; }
    public String label() { return label; }
    /**
     * Cycles to the next constant, wrapping from OR_NOT back to FIRST.
     */
    public RuleJoin next() { return values()[(ordinal() + 1) % values().length]; }
}
