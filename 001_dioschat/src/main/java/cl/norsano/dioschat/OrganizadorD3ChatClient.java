/*
 * Wires the chat-tab logic into Fabric client events at startup, with one ChatTabManager built
 * from the loaded ChatTabsConfig shared by every handler. Incoming chat and game messages pass
 * through it and can be suppressed. Opening a class_408 screen attaches tab buttons and notifies
 * the manager, and left clicks on chat text are offered to it. Joining or leaving a server calls
 * onServerTransition.
 */
package cl.norsano.dioschat;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.class_2583;
import net.minecraft.class_408;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class OrganizadorD3ChatClient implements ClientModInitializer {
    public static final String MOD_ID = "organizador_d3_chat";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitializeClient() {
        ChatTabsConfig config = ChatTabsConfig.load();
        ChatTabManager manager = new ChatTabManager(config);

        // Fabric ALLOW_ events hide the message when the handler returns false, so the result of
        // receivePlayerChat decides whether vanilla chat shows the line.
        ClientReceiveMessageEvents.ALLOW_CHAT.register((message, signedMessage, sender, parameters, receptionTimestamp) ->
                manager.receivePlayerChat(message));

        // Overlay messages are always let through; only regular game lines reach the manager.
        ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) ->
                overlay || manager.receiveGameMessage(message));

        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            if (!(screen instanceof class_408)) return;

            ChatTabButtons.attach(client, screen, scaledWidth, scaledHeight, manager);
            manager.onChatScreenOpened(client);

            // Returning false cancels the click, so only a left click on a styled element that
            // handleInsertion accepts is consumed.
            ScreenMouseEvents.allowMouseClick(screen).register((clickedScreen, mouseX, mouseY, button) -> {
                if (button != 0 || client.field_1705 == null) return true;
                class_2583 style = client.field_1705.method_1743().method_1816(mouseX, mouseY);
                return style == null || !manager.handleInsertion(style.method_10955(), client);
            });
        });

        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> manager.onServerTransition(client));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> manager.onServerTransition(client));

        LOGGER.info("Organizador D3 Chat iniciado.");
    }
}
