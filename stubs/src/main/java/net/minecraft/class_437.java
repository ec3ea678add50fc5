// Stand-in for Minecraft's Screen (intermediary class_437), not Minecraft's code: title, size, the
// widgets in the order they were added, and Fabric's per-screen mouse event, made anew at each init.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.fabric.api.event.Event;

public abstract class class_437 {
    protected final class_2561 field_22785;
    protected class_310 field_22787;
    public int field_22789;
    public int field_22790;
    protected final class_327 field_22793 = new class_327();
    private final List<class_339> widgets = new ArrayList<>();
    private Event<ScreenMouseEvents.AllowMouseClick> allowMouseClick = ScreenMouseEvents.newAllowMouseClickEvent();

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    /** What the game does when it shows the screen: size it, drop the old widgets, then init. */
    public final void init(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22789 = width;
        this.field_22790 = height;
        widgets.clear();
        allowMouseClick = ScreenMouseEvents.newAllowMouseClickEvent();
        method_25426();
    }

    protected void method_25426() {
    }

    protected <T extends class_339> T method_37063(T widget) {
        widgets.add(widget);
        return widget;
    }

    protected void method_37067() {
        widgets.clear();
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }

    public void method_25432() {
    }

    public boolean method_25421() {
        return true;
    }

    /** As in the game, a frame starts with the background. */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_25420(context, mouseX, mouseY, delta);
    }

    /** The background covers whatever the frame drew before it. */
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        context.drawnText.clear();
    }

    public class_2561 title() {
        return field_22785;
    }

    /** The live widget list, which Fabric's Screens.getButtons hands out. */
    public List<class_339> widgets() {
        return widgets;
    }

    public Event<ScreenMouseEvents.AllowMouseClick> allowMouseClickEvent() {
        return allowMouseClick;
    }
}
