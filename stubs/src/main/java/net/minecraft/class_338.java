// Stand-in for Minecraft's ChatHud (intermediary class_338), not Minecraft's code. Fixed layout: the
// newest line is row 0, each row 9 px high from y = 0 down, each character 6 px wide from x = 0.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class class_338 {
    public static final int LINE_HEIGHT = 9;
    public static final int CHAR_WIDTH = 6;

    private final List<class_2561> lines = new ArrayList<>();

    public void method_1812(class_2561 message) {
        lines.add(message);
    }

    /**
     * The flag is ignored; Minecraft also clears the sent-message history when it is true.
     */
    public void method_1808(boolean clearHistory) {
        lines.clear();
    }

    public int method_1811() {
        return 320;
    }

    public double method_1814() {
        return 1.0;
    }

    /** The style of the character at that point, or null where there is none. */
    public class_2583 method_1816(double x, double y) {
        int row = (int) Math.floor(y / LINE_HEIGHT);
        int column = (int) Math.floor(x / CHAR_WIDTH);
        if (x < 0 || row < 0 || row >= lines.size()) return null;
        int[] remaining = {column};
        return lines.get(lines.size() - 1 - row).method_27658((style, segment) -> {
            if (remaining[0] < segment.length()) return Optional.of(style);
            remaining[0] -= segment.length();
            return Optional.empty();
        }, class_2583.field_24360).orElse(null);
    }

    /** Oldest first. */
    public List<class_2561> lines() {
        return lines;
    }
}
