// Stand-in for Minecraft's InGameHud (intermediary class_329), not Minecraft's code.
package net.minecraft;

public final class class_329 {
    private final class_338 chatHud = new class_338();

    public class_338 method_1743() {
        return chatHud;
    }
}
