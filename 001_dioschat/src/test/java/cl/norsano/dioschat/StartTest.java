package cl.norsano.dioschat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir
    Path gameDir;

    @Test
    void startingInAnEmptyGameDirWritesTheDefaults() throws Exception {
        System.setProperty("standin.gameDir", gameDir.toString());

        new OrganizadorD3ChatClient().onInitializeClient();

        Path file = gameDir.resolve("config/organizador-d3-chat.json");
        ChatTabsConfig written = new Gson().fromJson(Files.readString(file), ChatTabsConfig.class);
        assertEquals(List.of("vendo", "compro"), written.tradeKeywords);
        assertEquals(500, written.maxStoredMessages);
        assertFalse(written.visibleTabs.get("GROUP"));
        assertFalse(written.enabledEntries.get("chat_delimiters").get(">"));
    }
}
