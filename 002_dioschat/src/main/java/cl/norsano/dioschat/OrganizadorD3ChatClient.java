/*
 * Wires one ChatTabManager, built from the loaded config, into the client's events. Player and
 * game messages pass through the manager, which decides whether each is shown. Opening the chat
 * screen attaches the tab buttons and a left-click handler that gives the clicked insertion to the
 * manager. Joining and leaving a server both call the same transition handler.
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

        // The ALLOW_CHAT event suppresses the message when the callback returns false, so
        // receivePlayerChat's result decides whether it is displayed.
        ClientReceiveMessageEvents.ALLOW_CHAT.register((message, signedMessage, sender, parameters, receptionTimestamp) ->
                manager.receivePlayerChat(message));

        ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) ->
                overlay || manager.receiveGameMessage(message));

        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            // The click listener is registered on this screen instance, so each opening of the
            // chat screen adds a fresh one.
            if (screen instanceof class_408) {
                ChatTabButtons.attach(client, screen, scaledWidth, scaledHeight, manager);
                manager.onChatScreenOpened(client);
                // Returning false consumes the click when the manager handled the clicked insertion.
                ScreenMouseEvents.allowMouseClick(screen).register((clickedScreen, mouseX, mouseY, button) -> {
                    // Clicks other than the primary button, or with no HUD available, are always
                    // let through.
                    if (button != 0 || client.field_1705 == null) return true;
                    class_2583 style = client.field_1705.method_1743().method_1816(mouseX, mouseY);
                    // A null style means nothing styled sits under the cursor, so the click passes
                    // on to the screen.
                    return style == null || !manager.handleInsertion(style.method_10955(), client);
                });
            }
        });

        // Join and disconnect share one handler, so the manager sees both directions of a server
        // change the same way.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) ->
                manager.onServerTransition(client));

        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) ->
                manager.onServerTransition(client));

        LOGGER.info("D3Chat iniciado.");
    }
}
