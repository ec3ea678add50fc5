/*
 * Text colors a rule can apply, each with a Spanish label, where DEFAULT means no color. next
 * steps to the following constant and wraps from BLACK to DEFAULT, so repeated calls visit every
 * color.
 */
package cl.norsano.dioschat;

public enum RuleTextColor {
    DEFAULT("Sin color"),
    WHITE("Blanco"),
    GRAY("Gris"),
    DARK_GRAY("Gris oscuro"),
    YELLOW("Amarillo"),
    GOLD("Dorado"),
    GREEN("Verde"),
    DARK_GREEN("Verde oscuro"),
    AQUA("Aqua"),
    DARK_AQUA("Aqua oscuro"),
    BLUE("Azul"),
    DARK_BLUE("Azul oscuro"),
    RED("Rojo"),
    DARK_RED("Rojo oscuro"),
    LIGHT_PURPLE("Rosa"),
    DARK_PURPLE("Morado"),
    BLACK("Negro");

    private final String label;
    RuleTextColor(String label) { this.label = label; }
    public String label() { return label; }
    public RuleTextColor next() { return values()[(ordinal() + 1) % values().length]; }
}
