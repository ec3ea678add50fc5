/*
 * Lists the chat tabs in the order values() returns them, which is the order their buttons are
 * laid out, each with its on-screen label.
 */
package cl.norsano.dioschat;

public enum ChatTab {
    GLOBAL("Global"),
    TRADE("Comercio"),
    PRIVATE("Privado"),
    TRANQUIL("Tranquilo"),
    SERVER("Servidor"),
    PERSONAL("Personal"),
    GROUP("Grupo");

    private final String label;

    ChatTab(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
