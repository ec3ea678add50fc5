package cl.norsano.dioschat;

import static cl.norsano.dioschat.Game.run;
import static cl.norsano.dioschat.Game.screenText;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PortableRulesTest {
    private static Path folder;

    @BeforeAll
    static void start(@TempDir Path gameDir) throws Exception {
        folder = gameDir.resolve("config/organizador-d3-chat");
        Game.start(gameDir);
        run("join");
    }

    @BeforeEach
    void openRules() throws Exception {
        run("open", "press ⚙ Config", "press Reglas");
    }

    @Test
    void rulesAreExportedThenMergedOrReplacedFromTheListedFile() throws Exception {
        run("press + Nueva regla", "type 1 Mía", "press Portátil", "press Exportar todas");
        assertTrue(screenText().stream().anyMatch(line -> line.matches("Exportado: reglas-.*\\.d3reglas\\.json")));

        run("press Mezclar");
        assertTrue(screenText().contains("No había reglas nuevas para importar."));
        run("press Lista", "press Borrar", "press Portátil", "press Mezclar");
        assertTrue(screenText().contains("Importadas 1 reglas sin borrar las actuales."));
        assertEquals(List.of("Mía"), names());

        run("press Lista", "press + Nueva regla", "press Portátil", "press Reemplazar");
        assertTrue(screenText().contains("Pulsa CONFIRMAR para reemplazar todas tus reglas actuales."));
        assertEquals(List.of("Mía", "Nueva regla"), names());
        run("press CONFIRMAR");
        assertTrue(screenText().contains("Reglas reemplazadas: 1."));
        assertEquals(List.of("Mía"), names());
    }

    @Test
    void aFileOfAnotherTypeOrFormatVersionIsRefused() throws Exception {
        Path otherType = folder.resolve("reglas-portables/a.d3reglas.json");
        Path newerFormat = folder.resolve("reglas-portables/b.d3reglas.json");
        Files.createDirectories(otherType.getParent());
        Files.writeString(otherType, "{\"type\": \"otro\", \"formatVersion\": 1, \"rules\": []}");
        Files.writeString(newerFormat, "{\"type\": \"d3purador-chat-rules\", \"formatVersion\": 2, \"rules\": []}");

        run("press Portátil");
        for (int file = 1; file <= 2; file++) {
            run("press Mezclar " + file);
            assertTrue(screenText().contains("Archivo de reglas no compatible o dañado."));
        }
        Files.delete(otherType);
        Files.delete(newerFormat);
    }

    private static List<String> names() throws Exception {
        ChatRule[] rules = new Gson().fromJson(Files.readString(folder.resolve("reglas.json")), ChatRule[].class);
        return List.of(rules).stream().map(rule -> rule.name).toList();
    }
}
