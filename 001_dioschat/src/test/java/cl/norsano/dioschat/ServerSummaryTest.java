/*
 * Checks how server lines are summarised. ServerMessageParser turns a raw line into a
 * ServerMessageSummary with a display text, a tone and a dedupe key. The Privado tab shows these
 * summaries, keeps repeats within a time window out, and styles each line by its tone.
 */
package cl.norsano.dioschat;

import static cl.norsano.dioschat.Game.hudLines;
import static cl.norsano.dioschat.Game.run;
import static cl.norsano.dioschat.Game.styleAt;
import static cl.norsano.dioschat.Game.tab;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerSummaryTest {
    @BeforeAll
    static void start(@TempDir Path gameDir) throws Exception {
        Game.start(gameDir);
    }

    @Test
    void privadoShowsServerSummariesOnceAWindowAndKeepsNoiseOut() throws Exception {
        tab("Privado");
        // Six server lines give three HUD lines. The command line is rewritten to "Comando
        // aceptado", the teleport line is kept as it is, and the other four add only the one
        // generic summary.
        run("game [Servidor] Comando ejecutado correctamente",
                "game Teletransportando a spawn...",
                "game Steve se ha conectado",
                "game El usuario Eva ha entrado por primera vez al servidor.",
                "game [Sistema] Debes esperar 3 segundos",
                "game [Sistema] Debes esperar 2 segundos");
        assertEquals(List.of("[Servidor] Comando aceptado", "Teletransportando a spawn...",
                "[Servidor] Mensaje del servidor recibido"), hudLines());
        // The accepted command is styled green and the generic summary gray.
        assertEquals("green", styleAt("Comando").toString());
        assertEquals("gray", styleAt("Mensaje").toString());

        // After sleeping 1700, one more wait line adds a fourth HUD line.
        run("sleep 1700", "game [Sistema] Debes esperar 1 segundo");
        assertEquals(4, hudLines().size());
    }

    @Test
    void serverLinesAreSortedByKindAndTone() {
        // A disconnect line becomes the generic summary with INFO tone and a "hidden-noise" key
        // built from the lowercased text.
        assertEquals(new ServerMessageSummary("[Servidor] Mensaje del servidor recibido", ServerSummaryTone.INFO,
                        "hidden-noise:steve se ha desconectado del servidor", false, false, true),
                ServerMessageParser.analyze("Steve se ha desconectado del servidor"));
        // The tone comes from the wording: a failure to connect is ERROR, a teleport still in
        // progress is WARNING, and a finished teleport is SUCCESS.
        assertEquals(ServerSummaryTone.ERROR, ServerMessageParser.analyze("No se pudo conectar, debes esperar").tone());
        assertEquals(ServerSummaryTone.WARNING, ServerMessageParser.analyze("Teletransporte en curso, espera 3 s").tone());
        assertEquals(ServerSummaryTone.SUCCESS, ServerMessageParser.analyze("Teletransportado.").tone());
        // Recognised kinds get a key that includes the lowercased text, while any other line
        // shares one generic key and so is deduplicated with other unrecognised lines.
        assertEquals("command-accepted:comando aceptado", ServerMessageParser.analyze("Comando aceptado").dedupeKey());
        assertEquals("generic-server-message", ServerMessageParser.analyze("Bienvenido").dedupeKey());
    }
}
