/*
 * Lists which part of a message a rule condition inspects, with Spanish labels. next wraps from
 * SERVER_TYPE back to MESSAGE.
 */
package cl.norsano.dioschat;

public enum RuleTarget {
    MESSAGE("Mensaje"),
    FULL_LINE("Línea completa"),
    AUTHOR("Autor/cabecera"),
    USER("Usuario"),
    CLAN("Clan"),
    CATEGORY("Categoría"),
    SERVER_TYPE("Tipo de servidor");

    private final String label;
    RuleTarget(String label) { this.label = label; }
    public String label() { return label; }
    public RuleTarget next() { return values()[(ordinal() + 1) % values().length]; }
}
