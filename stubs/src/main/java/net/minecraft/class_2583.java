// Stand-in for Minecraft's Style (intermediary class_2583), not Minecraft's code: an immutable set of
// colour, bold, underline, insertion and hover, where null means "inherited from the parent".
package net.minecraft;

public final class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null, null, null, null, null);

    private final class_124 color;
    private final Boolean bold;
    private final Boolean underline;
    private final String insertion;
    private final class_2568 hoverEvent;

    private class_2583(class_124 color, Boolean bold, Boolean underline, String insertion, class_2568 hoverEvent) {
        this.color = color;
        this.bold = bold;
        this.underline = underline;
        this.insertion = insertion;
        this.hoverEvent = hoverEvent;
    }

    public class_2583 method_10977(class_124 color) {
        return new class_2583(color, bold, underline, insertion, hoverEvent);
    }

    public class_2583 method_30938(Boolean underline) {
        return new class_2583(color, bold, underline, insertion, hoverEvent);
    }

    public class_2583 method_10975(String insertion) {
        return new class_2583(color, bold, underline, insertion, hoverEvent);
    }

    public class_2583 method_10949(class_2568 hoverEvent) {
        return new class_2583(color, bold, underline, insertion, hoverEvent);
    }

    public String method_10955() {
        return insertion;
    }

    /** Colour formats set the colour; the bold format sets bold. */
    class_2583 withFormatting(class_124 formatting) {
        return formatting.isColor()
                ? method_10977(formatting)
                : new class_2583(color, true, underline, insertion, hoverEvent);
    }

    /** Each part left unset here is taken from the parent. */
    class_2583 withParent(class_2583 parent) {
        return new class_2583(
                color != null ? color : parent.color,
                bold != null ? bold : parent.bold,
                underline != null ? underline : parent.underline,
                insertion != null ? insertion : parent.insertion,
                hoverEvent != null ? hoverEvent : parent.hoverEvent);
    }

    /** The parts that are set, as the stand-in game prints them; "" when none is. */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        if (color != null) out.append(' ').append(color);
        if (Boolean.TRUE.equals(bold)) out.append(" bold");
        if (Boolean.TRUE.equals(underline)) out.append(" underline");
        if (insertion != null) out.append(" insertion=").append(insertion);
        if (hoverEvent != null && hoverEvent.value() instanceof class_2561 hover) {
            out.append(" hover=\"").append(hover.getString()).append('"');
        }
        return out.toString().trim();
    }
}
