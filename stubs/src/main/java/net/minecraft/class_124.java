// Stand-in for Minecraft's Formatting (intermediary class_124), not Minecraft's code: the colours
// and the bold format the mods use, each with the name the stand-in game prints.
package net.minecraft;

public enum class_124 {
    field_1074("black"),
    field_1058("dark_blue"),
    field_1077("dark_green"),
    field_1062("dark_aqua"),
    field_1079("dark_red"),
    field_1064("dark_purple"),
    field_1065("gold"),
    field_1080("gray"),
    field_1063("dark_gray"),
    field_1078("blue"),
    field_1060("green"),
    field_1075("aqua"),
    field_1061("red"),
    field_1076("light_purple"),
    field_1054("yellow"),
    /**
     * Gives the name, not Minecraft's § formatting code.
     */
    field_1068("white"),
    field_1067("bold");

    private final String printedName;

    class_124(String printedName) {
        this.printedName = printedName;
    }

    public boolean isColor() {
        return this != field_1067;
    }

    @Override
    public String toString() {
        return printedName;
    }
}
