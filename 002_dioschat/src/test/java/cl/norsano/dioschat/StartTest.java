/*
 * Checks the files written at start-up in a temporary game folder. Initializing the client in an
 * empty folder writes config.json, reglas.json and clan-miembros.json under
 * config/organizador-d3-chat. An older single file, config/organizador-d3-chat.json, is read by
 * ChatTabsConfig.load, and its values are written into the new config.json.
 */
package cl.norsano.dioschat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir
    Path gameDir;

    @BeforeEach
    void useTheTemporaryGameDir() {
        // Set before each test so the config code reads and writes in that test's own folder.
        System.setProperty("standin.gameDir", gameDir.toString());
    }

    @Test
    void startingInAnEmptyGameDirWritesTheSecondReleaseFiles() {
        new OrganizadorD3ChatClient().onInitializeClient();

        Path folder = gameDir.resolve("config/organizador-d3-chat");
        for (String file : List.of("config.json", "reglas.json", "clan-miembros.json")) {
            assertTrue(Files.exists(folder.resolve(file)), file);
        }
    }

    @Test
    void aFirstReleaseFileIsCarriedOver() throws Exception {
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/organizador-d3-chat.json"), "{\"tradeKeywords\": [\"vendo\", \"cambio\"]}");

        ChatTabsConfig config = ChatTabsConfig.load();

        assertEquals(List.of("vendo", "cambio"), config.tradeKeywords);
        assertTrue(Files.readString(gameDir.resolve("config/organizador-d3-chat/config.json")).contains("cambio"));
    }
}
