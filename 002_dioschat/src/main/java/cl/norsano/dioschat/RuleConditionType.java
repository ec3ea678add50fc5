/*
 * Eleven comparison kinds, each with a Spanish label. next() steps in declaration order and wraps
 * from CONTAINS_NUMBER back to PATTERN, so reordering the constants changes the cycle.
 */
package cl.norsano.dioschat;

public enum RuleConditionType {
    PATTERN("Coincide patrón"),
    CONTAINS("Contiene"),
    NOT_CONTAINS("No contiene"),
    EXACT("Es exactamente"),
    STARTS_WITH("Empieza con"),
    ENDS_WITH("Termina con"),
    USER_IS("Usuario es"),
    USER_NOT("Usuario no es"),
    CLAN_IS("Clan es"),
    CLAN_NOT("Clan no es"),
    CONTAINS_NUMBER("Contiene número");

    private final String label;

    RuleConditionType(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    public RuleConditionType next() {
        RuleConditionType[] values = values();
        return values[(ordinal() + 1) % values.length];
    }
}
