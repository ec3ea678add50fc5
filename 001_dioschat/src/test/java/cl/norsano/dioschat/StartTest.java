/*
 * Checks the first load of the config: defaults written into an empty game dir, migration from the
 * older file names, and a file that cannot be parsed. Before each test the game dir is pointed at
 * a fresh temporary folder with an empty config directory.
 */
package cl.norsano.dioschat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir
    Path gameDir;
    Path file;

    @BeforeEach
    void useTheTemporaryGameDir() throws Exception {
        // Points the mod's game dir at this test's folder before anything loads.
        System.setProperty("standin.gameDir", gameDir.toString());
        file = gameDir.resolve("config/organizador-d3-chat.json");
        Files.createDirectories(file.getParent());
    }

    @Test
    void startingInAnEmptyGameDirWritesTheDefaults() throws Exception {
        // Deletes the still-empty config folder so that the client start has to create it.
        Files.delete(file.getParent());

        // Starting the client alone writes the default file.
        new OrganizadorD3ChatClient().onInitializeClient();

        ChatTabsConfig written = new Gson().fromJson(Files.readString(file), ChatTabsConfig.class);
        assertEquals(List.of("vendo", "compro"), written.tradeKeywords);
        // The defaults are 500 stored messages, a hidden Grupo tab, and a ">" delimiter that is
        // present but disabled.
        assertEquals(500, written.maxStoredMessages);
        assertFalse(written.visibleTabs.get("GROUP"));
        assertFalse(written.enabledEntries.get("chat_delimiters").get(">"));
    }

    @Test
    void aLegacyFileIsMigratedTheD3xOneFirst() throws Exception {
        // When both older files exist, the d3x one is taken, and its content is written to the new
        // file.
        Files.writeString(file.resolveSibling("diosesmon-chat-tabs.json"), "{\"tradeKeywords\": [\"trueque\"]}");
        Files.writeString(file.resolveSibling("d3x-chat-tabs.json"), "{\"tradeKeywords\": [\"cambio\"]}");

        assertEquals(List.of("cambio"), ChatTabsConfig.load().tradeKeywords);
        assertTrue(Files.readString(file).contains("cambio"));
    }

    @Test
    void anUnreadableFileGivesValidatedDefaultsAndIsLeftAsItWas() throws Exception {
        Files.writeString(file, "{ no es json");

        ChatTabsConfig config = ChatTabsConfig.load();

        assertEquals(List.of("vendo", "compro"), config.tradeKeywords);
        assertTrue(config.isTabVisible(ChatTab.GLOBAL));
        // The unparseable file keeps its text; the validated defaults exist only in memory.
        assertEquals("{ no es json", Files.readString(file));
    }
}
