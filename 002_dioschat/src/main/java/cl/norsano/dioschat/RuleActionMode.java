/*
 * Four ways a rule can change a shown message, each with a Spanish label. next() cycles through
 * them in declaration order and wraps from HIDE back to DEFAULT.
 */
package cl.norsano.dioschat;

public enum RuleActionMode {
    DEFAULT("No modificar"),
    SHOW_ORIGINAL("Mostrar original"),
    REPLACE("Reemplazar"),
    HIDE("Ocultar");

    private final String label;

    RuleActionMode(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    public RuleActionMode next() {
        RuleActionMode[] values = values();
        return values[(ordinal() + 1) % values.length];
    }
}
