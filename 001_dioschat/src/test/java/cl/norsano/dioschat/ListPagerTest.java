/*
 * Checks that the delimiter list in the config screen splits into pages once it grows, that no two
 * widgets on the screen overlap, and that the > button reaches the second page.
 */
package cl.norsano.dioschat;

import static cl.norsano.dioschat.Game.CLIENT;
import static cl.norsano.dioschat.Game.run;
import static cl.norsano.dioschat.Game.screenText;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_339;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Part 002 runs this test too, carrying the file over. */
class ListPagerTest {
    @Test
    void aLongListIsPagedBelowItsLastRow(@TempDir Path gameDir) throws Exception {
        Game.start(gameDir);
        run("open", "press ⚙ Config", "press Delimitadores");
        // Each delimiter is typed and added in turn, and the three additions push the list onto a
        // second page.
        for (String delimiter : List.of("#", "=", "~")) run("type 1 " + delimiter, "press Añadir");

        assertTrue(screenText().contains("Página 1/2"));
        List<class_339> widgets = CLIENT.field_1755.widgets();
        for (class_339 a : widgets) {
            for (class_339 b : widgets) {
                // Two rectangles overlap when, on both axes, each one starts before the other
                // ends; a widget paired with itself is skipped.
                boolean overlap = a != b && a.x < b.x + b.width && b.x < a.x + a.width && a.y < b.y + b.height && b.y < a.y + a.height;
                assertFalse(overlap, a.message().getString() + " / " + b.message().getString());
            }
        }
        // The > button moves to the next page.
        run("press >");
        assertTrue(screenText().contains("Página 2/2"));
    }
}
