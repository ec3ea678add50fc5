// Stand-in for Minecraft's DrawContext (intermediary class_332), not Minecraft's code: it records
// the text drawn.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public final class class_332 {
    public final List<String> drawnText = new ArrayList<>();

    public void method_27534(class_327 renderer, class_2561 text, int centerX, int y, int color) {
        drawnText.add(text.getString());
    }

    public int method_27535(class_327 renderer, class_2561 text, int x, int y, int color) {
        drawnText.add(text.getString());
        return x + text.getString().length() * class_338.CHAR_WIDTH;
    }
}
