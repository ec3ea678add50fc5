// Stand-in for Minecraft's MinecraftClient (intermediary class_310), not Minecraft's code: one
// instance with the HUD, the current screen, the player once joined, and the session.
package net.minecraft;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;

public final class class_310 {
    private static final class_310 INSTANCE = new class_310();

    public final class_329 field_1705 = new class_329();
    public class_437 field_1755;
    public class_746 field_1724;
    private final class_320 session = new class_320();
    private int scaledWidth = 640;
    private int scaledHeight = 360;

    private class_310() {
    }

    public static class_310 method_1551() {
        return INSTANCE;
    }

    public class_320 method_1548() {
        return session;
    }

    /** The old screen is told it is removed; the new one is sized and initialised, then AFTER_INIT. */
    public void method_1507(class_437 screen) {
        if (field_1755 != null) field_1755.method_25432();
        field_1755 = screen;
        if (screen != null) {
            screen.init(this, scaledWidth, scaledHeight);
            ScreenEvents.AFTER_INIT.invoker().afterInit(this, screen, scaledWidth, scaledHeight);
        }
    }

    public void setScaledSize(int width, int height) {
        this.scaledWidth = width;
        this.scaledHeight = height;
    }
}
