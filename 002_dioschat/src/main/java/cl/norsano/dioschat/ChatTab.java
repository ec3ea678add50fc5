/*
 * Lists the chat tabs in declaration order, each paired with a fixed display label that label()
 * returns.
 */
package cl.norsano.dioschat;

public enum ChatTab {
    GLOBAL("General"),
    TRADE("Comercio"),
    TRANQUIL("Tranquilo"),
    PRIVATE("Privado"),
    PERSONAL("Filtrado"),
    GROUP("Grupo"),
    CLAN("Clan"),
    SERVER("Servidor");

    private final String label;

    ChatTab(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
