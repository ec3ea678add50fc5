package cl.norsano.dioschat;

import static cl.norsano.dioschat.Game.hudLines;
import static cl.norsano.dioschat.Game.run;
import static cl.norsano.dioschat.Game.styleAt;
import static cl.norsano.dioschat.Game.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Part 002 runs this test too. */
class UnreadNoticeTest {
    @Test
    void theUnreadNoticeOpensPrivado(@TempDir Path gameDir) throws Exception {
        Game.start(gameDir);
        run("user Ana", "game Recibido de Steve » hola", "open");
        assertEquals("Tienes un mensaje en Privado", hudLines().get(hudLines().size() - 1));
        assertEquals("organizador_d3_chat:open_private", styleAt("Tienes").method_10955());

        run("click Tienes");

        assertFalse(widget("Privado").field_22763);
        assertEquals(List.of("→ Steve » hola"), hudLines());
    }
}
