/*
 * Checks which buttons the chat screen gets and how they are laid out: a single column on a wide
 * window and rows on a narrow one. Also checks that a hidden tab cannot be made active.
 */
package cl.norsano.dioschat;

import static cl.norsano.dioschat.Game.CLIENT;
import static cl.norsano.dioschat.Game.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_339;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TabButtonsTest {
    /**
     * The config button comes first, then the visible tabs in order; Grupo is absent because it is
     * hidden by default.
     */
    private static final List<String> LABELS =
            List.of("⚙ Config", "Global", "Comercio", "Privado", "Tranquilo", "Servidor", "Personal");

    @BeforeAll
    static void start(@TempDir Path gameDir) throws Exception {
        Game.start(gameDir);
    }

    @Test
    void theChatScreenGetsConfigAndTheVisibleTabsInAColumnWhenWideAndInAGridWhenNarrow() throws Exception {
        // At 640x360 every button shares one x value, so they form a single column.
        run("size 640 360", "open");
        assertEquals(LABELS, labels());
        assertEquals(1, widgets().stream().map(widget -> widget.x).distinct().count());

        // At 400x300 the same buttons use exactly two distinct y values, so they form two rows.
        run("size 400 300", "open");
        assertEquals(LABELS, labels());
        assertEquals(2, widgets().stream().map(widget -> widget.y).distinct().count());
    }

    @Test
    void aHiddenTabCannotBeSwitchedTo() {
        ChatTabManager manager = new ChatTabManager(ChatTabsConfig.load());

        // GROUP is hidden in the loaded defaults, so the switch is ignored and Global stays
        // active.
        manager.switchTo(ChatTab.GROUP, CLIENT);

        assertEquals(ChatTab.GLOBAL, manager.activeTab());
    }

    private static List<class_339> widgets() {
        return CLIENT.field_1755.widgets();
    }

    private static List<String> labels() {
        return widgets().stream().map(widget -> widget.message().getString()).toList();
    }
}
