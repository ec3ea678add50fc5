// Stand-in for Minecraft's Text (intermediary class_2561), not Minecraft's code.
package net.minecraft;

import java.util.Optional;

public interface class_2561 {
    static class_5250 method_43470(String literal) {
        return new class_5250(literal == null ? "" : literal);
    }

    static class_5250 method_43473() {
        return new class_5250("");
    }

    String getString();

    class_5250 method_27661();

    /**
     * Visits each non-empty segment with its effective style, the parts it leaves unset taken from
     * the given style; stops at the first non-empty result.
     */
    <T> Optional<T> method_27658(StyledVisitor<T> visitor, class_2583 style);

    interface StyledVisitor<T> {
        Optional<T> accept(class_2583 style, String segment);
    }
}
