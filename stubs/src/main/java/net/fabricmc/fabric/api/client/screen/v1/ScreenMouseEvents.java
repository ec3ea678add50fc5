// Stand-in for Fabric API's ScreenMouseEvents, not Fabric's code: each screen has its own event, made
// anew when the screen is initialised; a click goes on only when every listener allows it.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_437;

public final class ScreenMouseEvents {
    private ScreenMouseEvents() {
    }

    public static Event<AllowMouseClick> allowMouseClick(class_437 screen) {
        return screen.allowMouseClickEvent();
    }

    public static Event<AllowMouseClick> newAllowMouseClickEvent() {
        return new Event<>(listeners -> (screen, mouseX, mouseY, button) ->
                listeners.stream().allMatch(listener -> listener.allowMouseClick(screen, mouseX, mouseY, button)));
    }

    public interface AllowMouseClick {
        boolean allowMouseClick(class_437 screen, double mouseX, double mouseY, int button);
    }
}
