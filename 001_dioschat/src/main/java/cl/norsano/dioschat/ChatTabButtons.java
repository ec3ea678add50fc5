/*
 * Adds a config button plus one button per visible tab to a screen. The buttons form a column to
 * the right of the chat when it fits; otherwise they form a grid above the input area. Tab buttons
 * are kept in a static map so refresh can later update the labels, such as the unread private
 * count, and the per-tab flags. Each attach clears that map, so only the most recently attached
 * screen's buttons are refreshed.
 */
package cl.norsano.dioschat;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_338;
import net.minecraft.class_4185;
import net.minecraft.class_437;

final class ChatTabButtons {
    private static final int SIDE_BUTTON_WIDTH = 76;
    private static final int MIN_BOTTOM_BUTTON_WIDTH = 58;
    private static final int BUTTON_HEIGHT = 16;
    private static final int GAP = 2;
    private static final int SCREEN_MARGIN = 4;
    private static final int CHAT_LEFT_MARGIN = 4;
    private static final int CHAT_GAP = 10;
    private static final int INPUT_AREA_HEIGHT = 38;
    /**
     * Holds only the tab buttons from the latest attach; the config button is kept separately.
     */
    private static final Map<ChatTab, class_4185> CURRENT_BUTTONS = new EnumMap<>(ChatTab.class);
    private static class_4185 settingsButton;

    private ChatTabButtons() {
    }

    static void attach(class_310 client, class_437 screen, int scaledWidth, int scaledHeight, ChatTabManager manager) {
        // Clears the previous screen's buttons before building new ones.
        CURRENT_BUTTONS.clear();
        settingsButton = null;

        List<ChatTab> visibleTabs = visibleTabs(manager);
        class_338 chatHud = client.field_1705 == null ? null : client.field_1705.method_1743();
        // Falls back to a width of 320 when there is no chat HUD.
        int rawChatWidth = chatHud == null ? 320 : chatHud.method_1811();
        int scaledChatWidth = chatHud == null ? rawChatWidth : (int) Math.ceil(rawChatWidth * chatHud.method_1814());
        // The width is multiplied by the method_1814 value and rounded up. Taking the larger of
        // the raw and multiplied widths keeps the column from sitting closer than the raw width.
        int renderedChatWidth = Math.max(rawChatWidth, scaledChatWidth);
        int preferredSideX = CHAT_LEFT_MARGIN + renderedChatWidth + CHAT_GAP;
        // For a width of 320, x = 4 + 320 + 10 = 334, so the column fits only if 334 + 76 + 4 =
        // 414 is at most scaledWidth.
        boolean fitsAtRight = preferredSideX + SIDE_BUTTON_WIDTH + SCREEN_MARGIN <= scaledWidth;

        if (fitsAtRight) {
            attachVertical(client, screen, scaledHeight, manager, preferredSideX, visibleTabs);
        } else {
            attachBelow(client, screen, scaledWidth, scaledHeight, manager, visibleTabs);
        }
        // Sets the labels and flags from the manager's current state right after creation.
        refresh(manager);
    }

    private static List<ChatTab> visibleTabs(ChatTabManager manager) {
        List<ChatTab> tabs = new ArrayList<>();
        for (ChatTab tab : ChatTab.values()) {
            if (manager.config().isTabVisible(tab)) {
                tabs.add(tab);
            }
        }
        return tabs;
    }

    private static void attachVertical(class_310 client, class_437 screen, int scaledHeight,
                                       ChatTabManager manager, int x, List<ChatTab> tabs) {
        // The config button counts as an item. With 7 tabs there are 8 items, the height is 8 * 16
        // + 7 * 2 = 142, and at scaledHeight 240 the stack starts at y = 202 - 142 = 60.
        int itemCount = tabs.size() + 1;
        int totalHeight = itemCount * BUTTON_HEIGHT + (itemCount - 1) * GAP;
        int stackBottom = scaledHeight - INPUT_AREA_HEIGHT;
        // Clamped to the top margin, so an over-tall stack extends below the input-area line
        // instead of off the top.
        int y = Math.max(SCREEN_MARGIN, stackBottom - totalHeight);
        settingsButton = class_4185.method_46430(class_2561.method_43470("⚙ Config"),
                        ignored -> client.method_1507(new ChatConfigScreen(screen, manager)))
                .method_46434(x, y, SIDE_BUTTON_WIDTH, BUTTON_HEIGHT)
                .method_46431();
        Screens.getButtons(screen).add(settingsButton);
        y += BUTTON_HEIGHT + GAP;
        for (ChatTab tab : tabs) {
            addButton(client, screen, manager, tab, x, y, SIDE_BUTTON_WIDTH);
            y += BUTTON_HEIGHT + GAP;
        }
    }

    private static void attachBelow(class_310 client, class_437 screen, int scaledWidth, int scaledHeight,
                                    ChatTabManager manager, List<ChatTab> tabs) {
        int itemCount = tabs.size() + 1;
        int availableWidth = Math.max(1, scaledWidth - SCREEN_MARGIN * 2);
        // Fits as many minimum-width buttons as possible. At width 427, available is 419, (419 +
        // 2) / 60 = 7 columns, and 8 items need 2 rows.
        int columns = Math.min(itemCount,
                Math.max(1, (availableWidth + GAP) / (MIN_BOTTOM_BUTTON_WIDTH + GAP)));
        // Ceiling division, so a partly filled last row still counts.
        int rows = (itemCount + columns - 1) / columns;
        int buttonWidth = Math.min(SIDE_BUTTON_WIDTH,
                Math.max(1, (availableWidth - (columns - 1) * GAP) / columns));
        int totalHeight = rows * BUTTON_HEIGHT + (rows - 1) * GAP;
        int startY = Math.max(SCREEN_MARGIN, scaledHeight - INPUT_AREA_HEIGHT - totalHeight);
        int index = 0;
        int x = SCREEN_MARGIN;
        int y = startY;
        settingsButton = class_4185.method_46430(class_2561.method_43470("⚙ Config"),
                        ignored -> client.method_1507(new ChatConfigScreen(screen, manager)))
                .method_46434(x, y, buttonWidth, BUTTON_HEIGHT)
                .method_46431();
        Screens.getButtons(screen).add(settingsButton);
        // The config button takes grid slot 0, and the tabs fill the remaining slots row by row.
        index++;

        for (ChatTab tab : tabs) {
            int row = index / columns;
            int column = index % columns;
            x = SCREEN_MARGIN + column * (buttonWidth + GAP);
            y = startY + row * (BUTTON_HEIGHT + GAP);
            addButton(client, screen, manager, tab, x, y, buttonWidth);
            index++;
        }
    }

    private static void addButton(class_310 client, class_437 screen, ChatTabManager manager,
                                  ChatTab tab, int x, int y, int width) {
        class_4185 button = class_4185.method_46430(class_2561.method_43470(labelFor(tab, manager)),
                        ignored -> manager.switchTo(tab, client))
                .method_46434(x, y, width, BUTTON_HEIGHT)
                .method_46431();
        CURRENT_BUTTONS.put(tab, button);
        Screens.getButtons(screen).add(button);
    }

    static void refresh(ChatTabManager manager) {
        CURRENT_BUTTONS.forEach((tab, button) -> {
            button.method_25355(class_2561.method_43470(labelFor(tab, manager)));
            // This flag is false only for the active tab. The next flag follows the tab-visibility
            // setting, so it picks up changes made after attach.
            button.field_22763 = tab != manager.activeTab();
            button.field_22764 = manager.config().isTabVisible(tab);
        });
    }

    private static String labelFor(ChatTab tab, ChatTabManager manager) {
        // The unread count is capped in the label: 5 gives "Privado (5)", and 150 gives "Privado
        // (99+)".
        if (tab == ChatTab.PRIVATE && manager.unreadPrivateMessages() > 0) {
            int unread = manager.unreadPrivateMessages();
            return unread > 99 ? "Privado (99+)" : "Privado (" + unread + ")";
        }
        return tab.label();
    }
}
