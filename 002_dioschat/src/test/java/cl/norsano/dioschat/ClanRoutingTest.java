/*
 * Builds a ChatTabManager straight from a loaded config with clan Lobos and one extra clan message
 * format. It feeds the manager player chat, then checks which lines the Clan tab shows and what
 * the capture list recorded.
 */
package cl.norsano.dioschat;

import static cl.norsano.dioschat.Game.CLIENT;
import static cl.norsano.dioschat.Game.hudLines;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_2561;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClanRoutingTest {
    @Test
    void clanLinesAndRememberedMembersGoToClan(@TempDir Path gameDir) {
        // Setting standin.gameDir before ChatTabsConfig.load makes the config files live in the
        // temporary folder.
        System.setProperty("standin.gameDir", gameDir.toString());
        ChatTabsConfig config = ChatTabsConfig.load();
        config.clanName = "Lobos";
        config.clanMessageFormats.add("(Clan {clan}) {user}: {mensaje}");
        config.validate();
        ChatTabManager manager = new ChatTabManager(config);

        for (String line : List.of("[Lobos] Steve: hola", "(Clan Osos) Eva: buenas", "<Bob> hola", "<Steve> otra vez")) {
            manager.receivePlayerChat(class_2561.method_43470(line));
        }
        // Eva was remembered from the clan-format line and is now marked inactive, so her next
        // plain line stays out of Clan, while Steve's plain line still goes there.
        manager.setClanMemberActive("Eva", false, CLIENT);
        manager.receivePlayerChat(class_2561.method_43470("<Eva> ya no"));

        manager.switchTo(ChatTab.CLAN, CLIENT);
        assertEquals(List.of("[Lobos] Steve: hola", "(Clan Osos) Eva: buenas", "<Steve> otra vez"), hudLines());
        // The capture list is newest first, so index 3 of five is "(Clan Osos) Eva: buenas", with
        // user and clan read through the added format.
        ChatTabManager.CapturedMessage eva = manager.recentCapturedMessages(5).get(3);
        assertEquals(List.of("Eva", "Osos"), List.of(eva.user(), eva.clan()));
    }
}
