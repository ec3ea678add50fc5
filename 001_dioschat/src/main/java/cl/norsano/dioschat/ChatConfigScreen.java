/*
 * Builds a two-level settings editor: a row of section buttons across the top, a column of
 * sub-page buttons on the left, and a content area whose widgets depend on the chosen section and
 * sub-page. Every selection change or value change goes through rebuild, which calls method_37067
 * and then method_25426 again, so all buttons and the label list are re-created from the current
 * fields each time. Text fields write straight into the ChatTabsConfig obtained from
 * ChatTabManager and set dirty. Toggles, list edits and navigation call saveNow, which reports to
 * manager.onConfigChanged only while dirty is set. Labels are collected while widgets are built
 * and drawn afterwards in method_25394.
 */
package cl.norsano.dioschat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Configuration panel with a top row of sections and a side rail of sub-pages.
 */
final class ChatConfigScreen extends class_437 {
    /**
     * TOP_NAV_Y is the row of section buttons, and CONTENT_TOP is shared by each content title and
     * the first side button. Content starts at SIDE_X + SIDE_WIDTH + CONTENT_GAP = 106, just right
     * of the side rail.
     */
    private static final int TOP_NAV_Y = 28;
    private static final int CONTENT_TOP = 56;
    private static final int SIDE_X = 8;
    private static final int SIDE_WIDTH = 90;
    private static final int CONTENT_GAP = 8;

    /**
     * The screen passed to field_22787.method_1507 when this one closes through method_25419.
     */
    private final class_437 parent;
    private final ChatTabManager manager;
    /**
     * Fetched once in the constructor. Every builder reads current values from it and every
     * handler writes into it before asking the manager to persist.
     */
    private final ChatTabsConfig config;
    /**
     * Filled while widgets are built and read in method_25394. It is cleared at the start of
     * method_25426 so a rebuild does not stack duplicate labels.
     */
    private final List<Label> labels = new ArrayList<>();

    /**
     * The section and the five sub-page fields are kept apart, so each section remembers its own
     * sub-page across rebuilds and section switches.
     */
    private Section section = Section.GENERAL;
    private GeneralSub generalSub = GeneralSub.TABS;
    private TradeSub tradeSub = TradeSub.WORDS;
    private PrivateSub privateSub = PrivateSub.RECEIVED;
    private TranquilSub tranquilSub = TranquilSub.TEMPORARY;
    private PersonalSub personalSub = PersonalSub.SEARCH;

    /**
     * Set by text-field edits and changedAndRebuild, and cleared only by saveNow after it has
     * reported the change to the manager.
     */
    private boolean dirty;
    /**
     * One page index shared by every paged list. Navigation resets it to 0, and each list builder
     * clamps it to its own last page.
     */
    private int listPage;
    /**
     * Shown above the save button until navigation clears it or another action replaces it.
     * Actions set it before calling rebuild so the new text is drawn.
     */
    private String statusMessage = "";
    /**
     * Keyed by the entry group string. Text fields are re-created on every rebuild, so this map
     * carries typed but unsaved text from one build to the next.
     */
    private final Map<String, String> entryDrafts = new HashMap<>();

    // Only one list entry is edited at a time.
    private String editingGroup = "";
    /**
     * A blank value means no entry is being edited. buildEntryList checks this together with
     * editingGroup, so a matching group alone does not open edit mode.
     */
    private String editingOriginal = "";

    ChatConfigScreen(class_437 parent, ChatTabManager manager) {
        super(class_2561.method_43470("Configuración de Organizador D3 Chat"));
        this.parent = parent;
        this.manager = manager;
        // The same config object is edited for the whole life of the screen.
        this.config = manager.config();
    }

    /**
     * Rebuilds the whole screen in a fixed order: labels are cleared, then the top row, then the
     * section content, then the status label, then the save button. rebuild calls this again after
     * every state change.
     */
    @Override
    protected void method_25426() {
        labels.clear();
        buildTopNavigation();
        switch (section) {
            case GENERAL -> buildGeneral();
            case TRADE -> buildTrade();
            case PRIVATE -> buildPrivate();
            case TRANQUIL -> buildTranquil();
            case PERSONAL -> buildPersonal();
            case GROUP -> buildGroup();
        }
        // The status label is centred at height - 34, just above the save button at height - 26.
        if (!statusMessage.isBlank()) {
            addLabel(statusMessage, this.field_22789 / 2, this.field_22790 - 34, 0xffe080, true);
        }

        // The save button calls method_25419, which saves pending changes and then returns to the
        // parent.
        method_37063(class_4185.method_46430(class_2561.method_43470("Guardar y volver"), button -> method_25419())
                .method_46434(this.field_22789 / 2 - 75, this.field_22790 - 26, 150, 20).method_46431());
    }

    /**
     * Fits one button per Section into the width, clamped to 48–92 px each, and centres the row.
     * Example: width 480 gives (480 - 16) / 6 = 77 px per button and a start of max(8, (480 - 462)
     * / 2) = 9. Width 200 gives 30, which is raised to 48; 6 × 48 = 288 exceeds 200, so the start
     * falls back to SIDE_X = 8.
     */
    private void buildTopNavigation() {
        int count = Section.values().length;
        int navWidth = Math.max(48, Math.min(92, (this.field_22789 - SIDE_X * 2) / count));
        int navStart = Math.max(SIDE_X, (this.field_22789 - navWidth * count) / 2);
        int x = navStart;
        for (Section value : Section.values()) {
            // Before switching, pending edits are saved while the old section is still selected.
            // The page, status and entry editor are then reset so none of them carry into the new
            // section.
            class_4185 button = class_4185.method_46430(class_2561.method_43470(value.label), ignored -> {
                        saveNow();
                        section = value;
                        listPage = 0;
                        statusMessage = "";
                        clearEntryEditor();
                        rebuild();
                    })
                    .method_46434(x, TOP_NAV_Y, navWidth - 2, 20).method_46431();
            // field_22763 is false only on the button of the section already shown.
            button.field_22763 = value != section;
            method_37063(button);
            x += navWidth;
        }
    }

    /**
     * Side buttons are placed by the explicit index argument, 0–3, and the switch then builds the
     * content for the chosen sub-page.
     */
    private void buildGeneral() {
        addSideButton("Pestañas", generalSub == GeneralSub.TABS, 0, () -> generalSub = GeneralSub.TABS);
        addSideButton("Servidor", generalSub == GeneralSub.SERVER, 1, () -> generalSub = GeneralSub.SERVER);
        addSideButton("Delimitadores", generalSub == GeneralSub.DELIMITERS, 2, () -> generalSub = GeneralSub.DELIMITERS);
        addSideButton("Historial", generalSub == GeneralSub.HISTORY, 3, () -> generalSub = GeneralSub.HISTORY);

        switch (generalSub) {
            case TABS -> buildVisibleTabs();
            case SERVER -> buildServerSettings();
            case DELIMITERS -> buildDelimiterSettings();
            case HISTORY -> buildHistorySettings();
        }
    }

    /**
     * Edits a single free-text value. The listener stores every keystroke in config.serverName,
     * and the stored value is persisted at the next saveNow.
     */
    private void buildServerSettings() {
        int x = contentX();
        int w = contentWidth();
        addLabel("Nombre exacto del servidor", x + w / 2, CONTENT_TOP, 0xffffff, true);
        addLabel("Se compara únicamente con el bloque situado antes del delimitador.", x + w / 2, 71, 0xb8b8b8, true);
        addLabel("No coincide parcialmente: DIOSESMON no es DIOSESMONsitos.", x + w / 2, 84, 0xb8b8b8, true);
        int fieldWidth = Math.min(320, w - 20);
        // The field is capped at 64 characters. Its width is min(320, w - 20), centred in the
        // content area.
        addTextFieldAt(x + (w - fieldWidth) / 2, 108, fieldWidth, config.serverName, 64, value -> config.serverName = value);
        addLabel("Déjalo vacío para no identificar un nombre de servidor.", x + w / 2, 136, 0xd0d0d0, true);
    }

    private void buildDelimiterSettings() {
        // Passes nickOnly false with an 8-character cap, so any symbol fits, including ones a nick
        // check would reject.
        buildEntryList(
                "Delimitadores entre autor y mensaje",
                "Activa varios a la vez o añade el símbolo utilizado por tu servidor.",
                ChatTabsConfig.ENTRY_CHAT_DELIMITERS, config.chatDelimiters,
                "Otro delimitador", false, 8
        );
    }

    /**
     * Lists every ChatTab as a paged, display-only name beside a toggle button. The GLOBAL row's
     * toggle shows a fixed text and cannot change visibility.
     */
    private void buildVisibleTabs() {
        int contentX = contentX();
        int contentWidth = contentWidth();
        addLabel("Pestañas visibles", contentX + contentWidth / 2, CONTENT_TOP, 0xffffff, true);
        addLabel("Global siempre permanece activa. El botón Config siempre se muestra.", contentX + contentWidth / 2, 69, 0xb8b8b8, true);
        List<ChatTab> tabs = List.of(ChatTab.values());
        int startY = 86;
        int rowsPerPage = rowsPerPage(startY, false);
        // Integer division gives the last page index. For example, 7 tabs at 3 rows give (7 - 1) /
        // 3 = 2, which means pages 0–2. An empty list gives -1 / 3 = 0 in Java, and the max keeps
        // it at 0.
        int maxPage = Math.max(0, (tabs.size() - 1) / rowsPerPage);
        // listPage is shared and the row count depends on the screen height, so the page index is
        // clamped before use in case it points past the last page.
        listPage = Math.min(listPage, maxPage);
        int from = listPage * rowsPerPage;
        int rowWidth = Math.min(340, contentWidth - 10);
        // The toggle keeps at most 112 px of the row. For example, rowWidth 340 gives a name of
        // 228 px and a toggle of 340 - 228 - 6 = 106 px. The name never drops below 110 px.
        int leftWidth = Math.max(110, rowWidth - 112);
        int rowX = contentX + (contentWidth - rowWidth) / 2;
        int y = startY;
        for (int i = from; i < Math.min(tabs.size(), from + rowsPerPage); i++) {
            ChatTab tab = tabs.get(i);
            // The handler is empty and field_22763 is false, so this button only shows the tab
            // label.
            class_4185 name = class_4185.method_46430(
                    class_2561.method_43470(tab.label()), ignored -> {
                    })
                    .method_46434(rowX, y, leftWidth, 20).method_46431();
            name.field_22763 = false;
            method_37063(name);
            String state = tab == ChatTab.GLOBAL ? "Siempre activo" : (config.isTabVisible(tab) ? "Activado" : "Desactivado");
            class_4185 toggle = class_4185.method_46430(class_2561.method_43470(state), ignored -> {
                        // This guard keeps GLOBAL always visible, even if the handler runs
                        // although field_22763 is false.
                        if (tab == ChatTab.GLOBAL) {
                            return;
                        }
                        // Flips the stored visibility, then marks the config dirty, saves and
                        // rebuilds so the button text shows the new state.
                        config.setTabVisible(tab, !config.isTabVisible(tab));
                        changedAndRebuild();
                    })
                    .method_46434(rowX + leftWidth + 6, y, rowWidth - leftWidth - 6, 20)
                    .method_46431();
            toggle.field_22763 = tab != ChatTab.GLOBAL;
            method_37063(toggle);
            y += 23;
        }
        addPager(maxPage, contentX, contentWidth);
    }

    /**
     * Edits config.maxStoredMessages as text, capped at 8 characters. Only input that parses as an
     * int replaces the stored number.
     */
    private void buildHistorySettings() {
        int x = contentX();
        int w = contentWidth();
        addLabel("Historial", x + w / 2, CONTENT_TOP, 0xffffff, true);
        addLabel("Cantidad máxima de mensajes guardados por categoría (50–5000).", x + w / 2, 72, 0xb8b8b8, true);
        addTextFieldAt(x + Math.max(10, (w - 300) / 2), 100, Math.min(300, w - 20), Integer.toString(config.maxStoredMessages), 8, value -> {
            try {
                // The input is trimmed before parsing, so " 200 " stores 200. Empty or non-numeric
                // text throws and leaves the previous number, although addTextFieldAt's wrapper
                // still sets dirty.
                config.maxStoredMessages = Integer.parseInt(value.trim());
            } catch (NumberFormatException ignored) {
                // Continue typing without replacing the last valid value.
            }
        });
    }

    private void buildTrade() {
        addSideButton("Palabras", tradeSub == TradeSub.WORDS, 0, () -> tradeSub = TradeSub.WORDS);
        addSideButton("Opciones", tradeSub == TradeSub.OPTIONS, 1, () -> tradeSub = TradeSub.OPTIONS);
        // The WORDS sub-page edits the trade keyword list. Any other value of tradeSub shows the
        // single whole-word option.
        if (tradeSub == TradeSub.WORDS) {
            buildEntryList("Palabras de Comercio", "Se muestran en Comercio y se ocultan de Tranquilo.",
                    ChatTabsConfig.ENTRY_TRADE, config.tradeKeywords, "Nueva palabra comercial", false, 128);
        } else {
            // The lambda only flips the flag. addOptionRow's handler then calls changedAndRebuild
            // so the new label appears.
            buildOptionToggle("Coincidencia de palabras",
                    config.tradeWholeWord ? "Palabra completa" : "Coincidencia parcial",
                    () -> config.tradeWholeWord = !config.tradeWholeWord,
                    "Con palabra completa, “compro” no detecta “comprobante”.");
        }
    }

    /**
     * Five sub-pages: four are template or marker lists sharing buildEntryList, and COMMANDS uses
     * two free-text fields.
     */
    private void buildPrivate() {
        addSideButton("Recibidos", privateSub == PrivateSub.RECEIVED, 0, () -> privateSub = PrivateSub.RECEIVED);
        addSideButton("Enviados", privateSub == PrivateSub.SENT, 1, () -> privateSub = PrivateSub.SENT);
        addSideButton("Solicitudes TP", privateSub == PrivateSub.TELEPORT, 2, () -> privateSub = PrivateSub.TELEPORT);
        addSideButton("Ignorados", privateSub == PrivateSub.IGNORED, 3, () -> privateSub = PrivateSub.IGNORED);
        addSideButton("Comandos", privateSub == PrivateSub.COMMANDS, 4, () -> privateSub = PrivateSub.COMMANDS);

        switch (privateSub) {
            // The template lists allow up to 512 characters, which is wider than the 128 used for
            // keywords, because templates hold whole message formats.
            case RECEIVED -> buildEntryList("Mensajes privados recibidos",
                    "Usa {player} para el nick y {message} para el contenido.",
                    ChatTabsConfig.ENTRY_PRIVATE_INCOMING, config.privateMessageTemplates,
                    "Nueva plantilla recibida", false, 512);
            case SENT -> buildEntryList("Mensajes privados enviados",
                    "Formatos que el servidor muestra al enviar un mensaje.",
                    ChatTabsConfig.ENTRY_PRIVATE_OUTGOING, config.outgoingPrivateTemplates,
                    "Nueva plantilla enviada", false, 512);
            case TELEPORT -> buildEntryList("Solicitudes de teletransporte",
                    "Usa {player}. No se detecta simplemente la palabra TP.",
                    ChatTabsConfig.ENTRY_PRIVATE_TP, config.teleportRequestTemplates,
                    "Nueva plantilla de TP", false, 512);
            case IGNORED -> buildEntryList("Avisos ignorados en Privado",
                    "Conexiones, salidas u otros textos que no deben aparecer allí.",
                    ChatTabsConfig.ENTRY_PRIVATE_IGNORED, config.privateServerIgnoreMarkers,
                    "Nuevo texto ignorado", false, 256);
            case COMMANDS -> buildPrivateCommands();
        }
    }

    /**
     * The two command fields use the same width and left edge, at min(360, w - 24) centred. Their
     * captions are left-aligned at that edge rather than centred.
     */
    private void buildPrivateCommands() {
        int x = contentX();
        int w = contentWidth();
        int fieldWidth = Math.min(360, w - 24);
        int fieldX = x + (w - fieldWidth) / 2;
        addLabel("Comandos de Privado", x + w / 2, CONTENT_TOP, 0xffffff, true);
        addLabel("Al responder a un jugador aparece este comando:", fieldX, 84, 0xd0d0d0, false);
        // Each keystroke overwrites the template in config, and the change is persisted on the
        // next saveNow.
        addTextFieldAt(fieldX, 98, fieldWidth, config.replyCommandTemplate, 128,
                value -> config.replyCommandTemplate = value);

        addLabel("Al aceptar una solicitud de TP aparece este comando:", fieldX, 138, 0xd0d0d0, false);
        addTextFieldAt(fieldX, 152, fieldWidth, config.teleportAcceptCommandTemplate, 128,
                value -> config.teleportAcceptCommandTemplate = value);
        addLabel("Puedes usar {nick} cuando el comando del servidor necesite el nombre.", x + w / 2, 188, 0xb8b8b8, true);
    }

    /**
     * Both sub-pages share buildMuteRows and differ only in which mute entries are listed and
     * which actions each row offers.
     */
    private void buildTranquil() {
        addSideButton("Temporales", tranquilSub == TranquilSub.TEMPORARY, 0, () -> tranquilSub = TranquilSub.TEMPORARY);
        addSideButton("Permanentes", tranquilSub == TranquilSub.PERMANENT, 1, () -> tranquilSub = TranquilSub.PERMANENT);
        if (tranquilSub == TranquilSub.TEMPORARY) {
            buildTemporaryMutes();
        } else {
            buildPermanentMutes();
        }
    }

    private void buildTemporaryMutes() {
        int x = contentX();
        int w = contentWidth();
        addLabel("Silenciados temporales", x + w / 2, CONTENT_TOP, 0xffffff, true);
        addLabel("Se eliminan al cerrar Minecraft. Puedes convertirlos en permanentes.", x + w / 2, 69, 0xb8b8b8, true);
        // Only non-permanent entries from the manager are kept. The permanent page applies the
        // opposite filter, so every entry appears on exactly one of the two pages.
        List<ChatTabManager.MuteEntry> entries = manager.muteEntries().stream()
                .filter(entry -> !entry.permanent())
                .toList();
        buildMuteRows(entries, false);
    }

    private void buildPermanentMutes() {
        int x = contentX();
        int w = contentWidth();
        addLabel("Silenciados permanentes", x + w / 2, CONTENT_TOP, 0xffffff, true);
        addLabel("Permanecen guardados hasta desactivarlos o eliminarlos.", x + w / 2, 69, 0xb8b8b8, true);
        List<ChatTabManager.MuteEntry> entries = manager.muteEntries().stream()
                .filter(ChatTabManager.MuteEntry::permanent)
                .toList();
        buildMuteRows(entries, true);
    }

    /**
     * Draws one row per mute entry: a display-only nick followed by two action buttons. Row height
     * and paging follow the entry lists, but rowsPerPage reserves extra bottom space because
     * addMuteInput places a field at height - 54.
     */
    private void buildMuteRows(List<ChatTabManager.MuteEntry> entries, boolean permanent) {
        int x = contentX();
        int w = contentWidth();
        int startY = 86;
        int rowsPerPage = rowsPerPage(startY, true);
        int maxPage = Math.max(0, (entries.size() - 1) / rowsPerPage);
        listPage = Math.min(listPage, maxPage);
        int from = listPage * rowsPerPage;
        // The two action buttons and gaps need 4 + 72 + 4 + 54 = 134 px, and 148 leaves a small
        // right margin. For example, w = 374 gives a 226-px nick column. The column never drops
        // below 58 px.
        int valueWidth = Math.max(58, w - 148);
        int y = startY;
        for (int i = from; i < Math.min(entries.size(), from + rowsPerPage); i++) {
            ChatTabManager.MuteEntry entry = entries.get(i);
            class_4185 value = class_4185.method_46430(
                    class_2561.method_43470(entry.username()), ignored -> { })
                    .method_46434(x, y, valueWidth, 20).method_46431();
            value.field_22763 = false;
            method_37063(value);

            if (permanent) {
                // enabled is captured when the row is built. Every click rebuilds the screen, so
                // the captured value still matches the stored state when the next click writes
                // !enabled.
                boolean enabled = config.isEntryEnabled(ChatTabsConfig.ENTRY_MUTED_PERMANENT, entry.username());
                method_37063(class_4185.method_46430(class_2561.method_43470(enabled ? "Activado" : "Desactivado"), ignored -> {
                            config.setEntryEnabled(ChatTabsConfig.ENTRY_MUTED_PERMANENT, entry.username(), !enabled);
                            changedAndRebuild();
                        })
                        .method_46434(x + valueWidth + 4, y, 72, 20).method_46431());
                method_37063(class_4185.method_46430(class_2561.method_43470("Eliminar"), ignored -> {
                            // Mute changes go through manager methods with field_22787 and then a
                            // plain rebuild. The dirty flag is not involved here, unlike the
                            // enabled toggle, which uses changedAndRebuild.
                            manager.unmute(entry.username(), this.field_22787);
                            statusMessage = "Silencio eliminado: " + entry.username();
                            rebuild();
                        })
                        .method_46434(x + valueWidth + 80, y, 54, 20).method_46431());
            } else {
                method_37063(class_4185.method_46430(class_2561.method_43470("Permanente"), ignored -> {
                            manager.setMutePermanent(entry.username(), true, this.field_22787);
                            statusMessage = "Silencio permanente: " + entry.username();
                            rebuild();
                        })
                        .method_46434(x + valueWidth + 4, y, 72, 20).method_46431());
                method_37063(class_4185.method_46430(class_2561.method_43470("Desmutear"), ignored -> {
                            manager.unmute(entry.username(), this.field_22787);
                            statusMessage = "Silencio eliminado: " + entry.username();
                            rebuild();
                        })
                        .method_46434(x + valueWidth + 80, y, 54, 20).method_46431());
            }
            y += 23;
        }
        addPager(maxPage, x, w);
        addMuteInput(permanent);
    }

    /**
     * Adds a nick field and a submit button at height - 54, below the pager. Valid nicks go to
     * addPermanentMute or addTemporaryMute depending on the current page.
     */
    private void addMuteInput(boolean permanent) {
        int x = contentX();
        int w = contentWidth();
        int y = this.field_22790 - 54;
        int addWidth = 92;
        class_342 field = createTextField(x, y, Math.max(70, w - addWidth - 4), "Nick");
        // method_1880 receives 16, the same upper bound as the nick pattern checked on submit.
        field.method_1880(16);
        method_37063(field);
        method_37063(class_4185.method_46430(class_2561.method_43470(permanent ? "Añadir permanente" : "Silenciar sesión"), ignored -> {
                    // The field is read at click time. It is not stored in entryDrafts, so the
                    // rebuild after a click, even after an invalid nick, re-creates it empty.
                    String nick = field.method_1882().trim();
                    // Accepts 1–16 ASCII letters, digits or underscores once trimmed. Anything
                    // else only sets a status message.
                    if (!nick.matches("[A-Za-z0-9_]{1,16}")) {
                        statusMessage = "Nick inválido.";
                        rebuild();
                        return;
                    }
                    if (permanent) {
                        manager.addPermanentMute(nick, this.field_22787);
                    } else {
                        manager.addTemporaryMute(nick, this.field_22787);
                    }
                    statusMessage = "Jugador añadido: " + nick;
                    rebuild();
                })
                .method_46434(x + Math.max(70, w - addWidth - 4) + 4, y, addWidth, 20).method_46431());
    }

    /**
     * SEARCH and BLOCKED are free-word lists capped at 128 characters. USERS is a nick list capped
     * at 16 and checked against the nick pattern. OPTIONS holds three toggles.
     */
    private void buildPersonal() {
        addSideButton("Buscar", personalSub == PersonalSub.SEARCH, 0, () -> personalSub = PersonalSub.SEARCH);
        addSideButton("Bloquear", personalSub == PersonalSub.BLOCKED, 1, () -> personalSub = PersonalSub.BLOCKED);
        addSideButton("Nicks", personalSub == PersonalSub.USERS, 2, () -> personalSub = PersonalSub.USERS);
        addSideButton("Opciones", personalSub == PersonalSub.OPTIONS, 3, () -> personalSub = PersonalSub.OPTIONS);

        switch (personalSub) {
            case SEARCH -> buildEntryList("Palabras que deseo encontrar",
                    "El mensaje aparece si cumple la búsqueda y no está bloqueado.",
                    ChatTabsConfig.ENTRY_PERSONAL_SEARCH, config.personalSearchTerms, "Nueva palabra buscada", false, 128);
            case BLOCKED -> buildEntryList("Palabras que deseo bloquear", "Estas palabras excluyen mensajes de Personal.",
                    ChatTabsConfig.ENTRY_PERSONAL_BLOCKED, config.personalBlockedTerms, "Nueva palabra bloqueada", false, 128);
            case USERS -> buildEntryList("Nicks que deseo seguir",
                    "Todo lo escrito por un nick activo puede aparecer en Personal.",
                    ChatTabsConfig.ENTRY_PERSONAL_USERS, config.personalUsers, "Nuevo nick seguido", true, 16);
            case OPTIONS -> buildPersonalOptions();
        }
    }

    /**
     * Three option rows spaced 28 px apart, starting at y 86, each flipping one boolean in config.
     */
    private void buildPersonalOptions() {
        int x = contentX();
        int w = contentWidth();
        addLabel("Opciones de Personal", x + w / 2, CONTENT_TOP, 0xffffff, true);
        int y = 86;
        addOptionRow("Modo de búsqueda", config.personalMatchAll ? "Todas" : "Cualquiera", y,
                () -> config.personalMatchAll = !config.personalMatchAll);
        y += 28;
        addOptionRow("Coincidencia", config.personalWholeWord ? "Palabra completa" : "Parcial", y,
                () -> config.personalWholeWord = !config.personalWholeWord);
        y += 28;
        addOptionRow("Nicks seguidos", config.personalUsersOverrideBlockedTerms ? "Ignoran bloqueos" : "Respetan bloqueos", y,
                () -> config.personalUsersOverrideBlockedTerms = !config.personalUsersOverrideBlockedTerms);
    }

    /**
     * A single side button marked as selected, with a no-op action, so the rail keeps the same
     * look as other sections while there is only one page.
     */
    private void buildGroup() {
        addSideButton("Integrantes", true, 0, () -> { });
        buildEntryList("Integrantes del Grupo", "Grupo solo muestra mensajes escritos por estos nicks.",
                ChatTabsConfig.ENTRY_GROUP_USERS, config.groupUsers, "Nuevo integrante", true, 16);
    }

    /**
     * Shared editor for every string list. The top row is a text field used either to add a value
     * or to change the entry chosen with Editar. Below it is a paged list where each entry has
     * Editar, an enabled toggle and Eliminar. group keys the entry state in config, the drafts map
     * and the edit target.
     */
    private void buildEntryList(String title, String hint, String group, List<String> entries,
                                String inputLabel, boolean nickOnly, int maxLength) {
        int x = contentX();
        int w = contentWidth();
        addLabel(title, x + w / 2, CONTENT_TOP, 0xffffff, true);
        addLabel(hint, x + w / 2, 69, 0xb8b8b8, true);

        // Edit mode applies only to the list whose group matches editingGroup, so an edit started
        // in one list never shows in another.
        boolean editing = group.equals(editingGroup) && !editingOriginal.isBlank();
        String editorLabel = editing ? "Editando: " + editingOriginal : inputLabel;
        addLabel(editorLabel, x, 87, editing ? 0xffe080 : 0xd0d0d0, false);

        int editorY = 100;
        // Edit mode adds a Cancelar button and a wider action button. For example, w = 374 gives a
        // field of 374 - 62 - 0 - 4 = 308 px when adding, and 374 - 88 - 58 - 8 = 220 px when
        // editing.
        int cancelWidth = editing ? 58 : 0;
        int actionWidth = editing ? 88 : 62;
        int fieldWidth = Math.max(70, w - actionWidth - cancelWidth - (editing ? 8 : 4));
        class_342 field = createTextField(x, editorY, fieldWidth, inputLabel);
        field.method_1880(maxLength);

        // A stored draft wins. Without one, edit mode starts from the original value and add mode
        // starts empty.
        String initialDraft = entryDrafts.getOrDefault(group, editing ? editingOriginal : "");
        field.method_1852(initialDraft);
        // Every keystroke is copied into entryDrafts, so text survives the rebuilds that other
        // buttons trigger.
        field.method_1863(draft -> entryDrafts.put(group, draft));
        method_37063(field);

        String actionText = editing ? "Guardar cambio" : "Añadir";
        method_37063(class_4185.method_46430(class_2561.method_43470(actionText), ignored -> {
                    // The trimmed text is written back to the draft first, so the error rebuilds
                    // below show what was checked.
                    String entered = field.method_1882().trim();
                    entryDrafts.put(group, entered);
                    if (entered.isEmpty()) {
                        statusMessage = "Escribe un valor antes de continuar.";
                        rebuild();
                        return;
                    }
                    // The nick pattern is enforced only for nick lists. Other lists are limited
                    // only by the field's maxLength.
                    if (nickOnly && !entered.matches("[A-Za-z0-9_]{1,16}")) {
                        statusMessage = "Nick inválido: usa letras, números o guion bajo.";
                        rebuild();
                        return;
                    }

                    if (editing) {
                        // A false result keeps edit mode open, with the draft intact, so the value
                        // can be corrected. Only success clears the editor.
                        boolean updated = config.updateEntry(group, entries, editingOriginal, entered, nickOnly);
                        if (!updated) {
                            statusMessage = "No se pudo guardar: el valor ya existe o no es válido.";
                            rebuild();
                            return;
                        }
                        statusMessage = "Elemento actualizado.";
                        clearEntryEditor();
                    } else {
                        // A false result is still treated as success, as the message says the
                        // existing entry was enabled. The add draft is emptied in both cases.
                        boolean added = config.addEntry(group, entries, entered, nickOnly);
                        statusMessage = added ? "Elemento añadido." : "El elemento ya existía y quedó activado.";
                        entryDrafts.put(group, "");
                    }
                    // Both add outcomes and a successful update mark the config dirty and save.
                    // The error paths above only rebuild.
                    changedAndRebuild();
                })
                .method_46434(x + fieldWidth + 4, editorY, actionWidth, 20).method_46431());

        if (editing) {
            method_37063(class_4185.method_46430(class_2561.method_43470("Cancelar"), ignored -> {
                        clearEntryEditor();
                        statusMessage = "Edición cancelada.";
                        rebuild();
                    })
                    .method_46434(x + fieldWidth + actionWidth + 8, editorY, cancelWidth, 20).method_46431());
        }

        // The rows start at y 130, below the editor row at y 100.
        int startY = 130;
        int rowsPerPage = rowsPerPage(startY, false);
        int maxPage = Math.max(0, (entries.size() - 1) / rowsPerPage);
        listPage = Math.min(listPage, maxPage);
        int from = listPage * rowsPerPage;
        int editWidth = 48;
        int stateWidth = 72;
        int deleteWidth = 54;
        // The three buttons plus gaps take 48 + 72 + 54 + 12 = 186 px. For example, w = 374 leaves
        // 188 px for the value, with 58 px as the floor.
        int valueWidth = Math.max(58, w - editWidth - stateWidth - deleteWidth - 12);
        int y = startY;
        for (int i = from; i < Math.min(entries.size(), from + rowsPerPage); i++) {
            String entry = entries.get(i);
            class_4185 value = class_4185.method_46430(class_2561.method_43470(entry), ignored -> { })
                    .method_46434(x, y, valueWidth, 20).method_46431();
            value.field_22763 = false;
            method_37063(value);

            // Starts editing this entry. Its text is seeded into the group's draft so the field
            // opens on the original value.
            method_37063(class_4185.method_46430(class_2561.method_43470("Editar"), ignored -> {
                        editingGroup = group;
                        editingOriginal = entry;
                        entryDrafts.put(group, entry);
                        statusMessage = "";
                        rebuild();
                    })
                    .method_46434(x + valueWidth + 4, y, editWidth, 20).method_46431());

            // Captured at build time like the mute toggle. This is valid because each click
            // rebuilds before the next one.
            boolean enabled = config.isEntryEnabled(group, entry);
            method_37063(class_4185.method_46430(class_2561.method_43470(enabled ? "Activado" : "Desactivado"), ignored -> {
                        config.setEntryEnabled(group, entry, !enabled);
                        changedAndRebuild();
                    })
                    .method_46434(x + valueWidth + editWidth + 8, y, stateWidth, 20).method_46431());

            method_37063(class_4185.method_46430(class_2561.method_43470("Eliminar"), ignored -> {
                        config.removeEntry(group, entries, entry);
                        // If the removed entry is the one being edited, compared trimmed and
                        // ignoring case, edit mode is dropped so the editor does not keep pointing
                        // at a value that no longer exists.
                        if (group.equals(editingGroup) && entry.trim().equalsIgnoreCase(editingOriginal.trim())) {
                            clearEntryEditor();
                        }
                        statusMessage = "Elemento eliminado.";
                        changedAndRebuild();
                    })
                    .method_46434(x + valueWidth + editWidth + stateWidth + 12, y, deleteWidth, 20).method_46431());
            y += 23;
        }
        addPager(maxPage, x, w);
    }

    /**
     * The edited group's draft is blanked before the group is forgotten; otherwise the old text
     * would reappear the next time that list is built. Drafts of other groups are left as they
     * are.
     */
    private void clearEntryEditor() {
        if (!editingGroup.isBlank()) {
            entryDrafts.put(editingGroup, "");
        }
        editingGroup = "";
        editingOriginal = "";
    }

    /**
     * The title is used both as the heading and as the row label. The row sits at y 92 and the
     * explanation below it at y 128.
     */
    private void buildOptionToggle(String title, String value, Runnable toggle, String explanation) {
        int x = contentX();
        int w = contentWidth();
        addLabel(title, x + w / 2, CONTENT_TOP, 0xffffff, true);
        addOptionRow(title, value, 92, toggle);
        addLabel(explanation, x + w / 2, 128, 0xb8b8b8, true);
    }

    /**
     * Builds a display-only label button and a value button whose click runs toggle and then
     * changedAndRebuild. For example, rowWidth 360 gives a label of 200 px and a value button of
     * 154 px.
     */
    private void addOptionRow(String label, String value, int y, Runnable toggle) {
        int x = contentX();
        int w = contentWidth();
        int rowWidth = Math.min(360, w - 10);
        int leftWidth = Math.max(110, rowWidth - 160);
        int rowX = x + (w - rowWidth) / 2;
        class_4185 name = class_4185.method_46430(class_2561.method_43470(label), ignored -> { })
                .method_46434(rowX, y, leftWidth, 20).method_46431();
        name.field_22763 = false;
        method_37063(name);
        method_37063(class_4185.method_46430(class_2561.method_43470(value), ignored -> {
                    toggle.run();
                    changedAndRebuild();
                })
                .method_46434(rowX + leftWidth + 6, y, rowWidth - leftWidth - 6, 20).method_46431());
    }

    /**
     * Buttons stack 23 px apart from CONTENT_TOP, so index 3 lands at 56 + 69 = 125. A click
     * repeats the top row's sequence: save, select, then reset the page, status and editor before
     * rebuilding.
     */
    private void addSideButton(String text, boolean selected, int index, Runnable select) {
        int y = CONTENT_TOP + index * 23;
        class_4185 button = class_4185.method_46430(class_2561.method_43470(text), ignored -> {
                    saveNow();
                    select.run();
                    listPage = 0;
                    statusMessage = "";
                    clearEntryEditor();
                    rebuild();
                })
                .method_46434(SIDE_X, y, SIDE_WIDTH, 20).method_46431();
        // The selected sub-page's button gets field_22763 false, matching the top row.
        button.field_22763 = !selected;
        method_37063(button);
    }

    private int contentX() {
        return SIDE_X + SIDE_WIDTH + CONTENT_GAP;
    }

    /**
     * The content area never narrows below 160 px. For example, width 480 gives 480 - 106 - 8 =
     * 366.
     */
    private int contentWidth() {
        return Math.max(160, this.field_22789 - contentX() - SIDE_X);
    }

    /**
     * Counts the 23-px rows that fit between startY and the bottom reserve. The reserve is 94 px
     * when a bottom input row is present and 78 px otherwise, so rows end above the pager. At
     * least one row is always returned. For a 240-px screen starting at 86: (240 - 78 - 86) / 23 = 3.
     */
    private int rowsPerPage(int startY, boolean reserveInput) {
        int bottomReserve = reserveInput ? 94 : 78;
        return Math.max(1, (this.field_22790 - bottomReserve - startY) / 23);
    }

    /**
     * Nothing is drawn for a single page. The pager sits at height - 78, the same amount
     * rowsPerPage reserves, so the last row ends above it. Both arrows clamp to 0..maxPage, and
     * the label counts from 1.
     */
    private void addPager(int maxPage, int x, int w) {
        if (maxPage <= 0) {
            return;
        }
        int y = this.field_22790 - 78;
        method_37063(class_4185.method_46430(class_2561.method_43470("<"), button -> {
                    listPage = Math.max(0, listPage - 1);
                    rebuild();
                })
                .method_46434(x + w / 2 - 70, y, 28, 20).method_46431());
        addLabel("Página " + (listPage + 1) + "/" + (maxPage + 1), x + w / 2, y + 6, 0xd0d0d0, true);
        method_37063(class_4185.method_46430(class_2561.method_43470(">"), button -> {
                    listPage = Math.min(maxPage, listPage + 1);
                    rebuild();
                })
                .method_46434(x + w / 2 + 42, y, 28, 20).method_46431());
    }

    /**
     * Creates a field whose listener passes each new text to the caller's setter and sets dirty. A
     * null initial value is shown as empty. Nothing is persisted here; the next saveNow does that.
     */
    private void addTextFieldAt(int x, int y, int fieldWidth, String value, int maxLength,
                                Consumer<String> listener) {
        class_342 field = createTextField(x, y, fieldWidth, "Campo de configuración");
        field.method_1880(maxLength);
        field.method_1852(value == null ? "" : value);
        field.method_1863(text -> {
            listener.accept(text);
            dirty = true;
        });
        method_37063(field);
    }

    /**
     * Creates an editable field with the given label as its message.
     */
    private class_342 createTextField(int x, int y, int fieldWidth, String label) {
        return new class_342(this.field_22793, x, y, fieldWidth, 20,
                class_2561.method_43470(label));
    }

    /**
     * Only records the label; it is drawn on top of the widgets in method_25394.
     */
    private void addLabel(String text, int x, int y, int color, boolean centered) {
        labels.add(new Label(text, x, y, color, centered));
    }

    /**
     * dirty is set before saveNow so the save is not skipped. The rebuild then shows the values as
     * stored.
     */
    private void changedAndRebuild() {
        dirty = true;
        saveNow();
        rebuild();
    }

    /**
     * method_25426 is run again after method_37067, and it clears labels itself before re-creating
     * every widget from the current fields.
     */
    private void rebuild() {
        method_37067();
        method_25426();
    }

    /**
     * Calls the manager only when something changed, then clears the flag, so repeated calls, such
     * as one on navigation and another on close, report once.
     */
    private void saveNow() {
        if (dirty) {
            manager.onConfigChanged(this.field_22787);
            dirty = false;
        }
    }

    /**
     * Saves pending edits and then hands field_22787 the parent screen. When field_22787 is null,
     * only the save happens.
     */
    @Override
    public void method_25419() {
        saveNow();
        if (this.field_22787 != null) {
            this.field_22787.method_1507(parent);
        }
    }

    /**
     * Also saves here, so edits typed into text fields reach the manager however this screen is
     * left. saveNow's flag keeps this from reporting twice.
     */
    @Override
    public void method_25432() {
        saveNow();
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // The base render draws the background, then the widgets; title and labels go on top.
        super.method_25394(context, mouseX, mouseY, delta);
        // The title is drawn centred at y 10, above the top row of section buttons.
        context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 10, 0xffffff);
        // Labels are drawn in the order they were added. Centred labels use method_27534, like the
        // title. The others pass x unchanged to method_27535, and the builders set that x to the
        // left edge of the field below.
        for (Label label : labels) {
            if (label.centered()) {
                context.method_27534(this.field_22793, class_2561.method_43470(label.text()), label.x(), label.y(), label.color());
            } else {
                context.method_27535(this.field_22793, class_2561.method_43470(label.text()), label.x(), label.y(), label.color());
            }
        }
    }

    /**
     * The declaration order sets both the order and the number of buttons in the top row, and
     * therefore the per-button width in buildTopNavigation.
     */
    private enum Section {
        GENERAL("General"),
        TRADE("Comercio"),
        PRIVATE("Privado"),
        TRANQUIL("Tranquilo"),
        PERSONAL("Personal"),
        GROUP("Grupo");

        private final String label;

        Section(String label) {
            this.label = label;
        }
    }

    /**
     * The side buttons are positioned by the index passed to addSideButton, not by ordinal. The
     * two orders happen to match in every builder.
     */
    private enum GeneralSub { TABS, SERVER, DELIMITERS, HISTORY }
    private enum TradeSub { WORDS, OPTIONS }
    private enum PrivateSub { RECEIVED, SENT, TELEPORT, IGNORED, COMMANDS }
    private enum TranquilSub { TEMPORARY, PERMANENT }
    private enum PersonalSub { SEARCH, BLOCKED, USERS, OPTIONS }

    /**
     * One text line to draw: position, RGB colour, and whether x is the centre or the left edge.
     */
    private record Label(String text, int x, int y, int color, boolean centered) {
    }
}
