// Stand-in for Minecraft's MutableText (intermediary class_5250), not Minecraft's code: literal text
// with a style and appended children.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class class_5250 implements class_2561 {
    private final String literal;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style = class_2583.field_24360;

    class_5250(String literal) {
        this.literal = literal;
    }

    public class_5250 method_10852(class_2561 sibling) {
        siblings.add(sibling);
        return this;
    }

    public class_5250 method_10862(class_2583 style) {
        this.style = style;
        return this;
    }

    public class_5250 method_27692(class_124 formatting) {
        this.style = style.withFormatting(formatting);
        return this;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(literal);
        for (class_2561 sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    @Override
    public class_5250 method_27661() {
        class_5250 copy = new class_5250(literal);
        copy.style = style;
        copy.siblings.addAll(siblings);
        return copy;
    }

    @Override
    public <T> Optional<T> method_27658(StyledVisitor<T> visitor, class_2583 parentStyle) {
        class_2583 effective = style.withParent(parentStyle);
        if (!literal.isEmpty()) {
            Optional<T> result = visitor.accept(effective, literal);
            if (result.isPresent()) return result;
        }
        for (class_2561 sibling : siblings) {
            Optional<T> result = sibling.method_27658(visitor, effective);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }
}
