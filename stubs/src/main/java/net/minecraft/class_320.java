// Stand-in for Minecraft's Session (intermediary class_320), not Minecraft's code: the user name.
package net.minecraft;

public final class class_320 {
    private String username = "Jugador";

    public String method_1676() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
