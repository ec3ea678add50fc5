/*
 * Builds a settings screen in two levels over the ChatTabsConfig obtained from ChatTabManager: a
 * row of section buttons at the top, side buttons that pick a subsection, and a content area made
 * of buttons, text fields and deferred labels. Every click changes fields on this screen or the
 * config and then calls rebuild(), which clears the widgets and runs method_25426 again, so the
 * whole layout is regenerated from section, the per-section sub enums, listPage and the edit
 * drafts. Config edits set dirty, and saveNow() forwards them to manager.onConfigChanged only
 * while dirty is set. Saving therefore happens on navigation, on close, and after most toggles.
 */
package cl.norsano.dioschat;

import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5250;

/**
 * Configuración local para servidores. Navegación mediante subpestañas:
 * las listas largas se paginan y los campos de texto se dimensionan según el espacio real disponible.
 */
final class ChatConfigScreen extends class_437 {
    /**
     * Layout anchors in pixels. Navigation buttons sit at y 28 and section content starts at y 56.
     * The side column spans x 8 to 100, and with the 8 px gap the content begins at x 108 in every
     * section except COMMANDS (see contentX).
     */
    private static final int TOP_NAV_Y = 28;
    private static final int CONTENT_TOP = 56;
    private static final int SIDE_X = 8;
    private static final int SIDE_WIDTH = 92;
    private static final int CONTENT_GAP = 8;

    /**
     * Top-level sections with their captions. Declaration order sets the order of the navigation
     * buttons and the count that buildTopNavigation divides the screen width by.
     */
    private enum Section {
        GENERAL("General"),
        TRADE("Comercio"),
        TRANQUIL("Tranquilo"),
        RULES("Reglas"),
        CAPTURE("Capturador"),
        COMMANDS("Comandos"),
        CLAN("Clan"),
        HELP("Ayuda");

        private final String label;

        Section(String label) {
            this.label = label;
        }
    }

    /**
     * Subsection selectors, one per section that has a side column. Each is kept in its own field,
     * so leaving a section and coming back shows the last subsection viewed. COMMANDS has no
     * selector and uses the full width.
     */
    private enum GeneralSub { TABS, SERVER, DELIMITERS, HISTORY }
    private enum TradeSub { WORDS, OPTIONS }
    private enum TranquilSub { TEMPORARY, PERMANENT }
    private enum RulesSub { LIST, BASICS, CONDITIONS, ACTIONS, TEST, PORTABLE }
    private enum CaptureSub { LIST, DETAIL }
    private enum ClanSub { CONFIG, FORMATS, MEMBERS }
    private enum HelpSub { START, FIELDS, VARIABLES, PRIORITY, CONDITIONS }

    /**
     * A deferred text draw in screen pixels. color is a 0xRRGGBB value. centered chooses centered
     * drawing around x instead of left-aligned drawing starting at x.
     */
    private record Label(String text, int x, int y, int color, boolean centered) {}

    /**
     * The screen that method_25419 returns to when this one closes.
     */
    private final class_437 parent;
    private final ChatTabManager manager;
    private final ChatTabsConfig config;
    /**
     * Cleared at the start of every method_25426 call and refilled by the builders. The render
     * method draws whatever the last build left here.
     */
    private final List<Label> labels = new ArrayList<>();
    /**
     * Unsaved text of each entry-list input, keyed by config group name, so typing survives the
     * frequent rebuilds. A successful add empties the group's draft, and clearEntryEditor empties
     * the draft of the group being edited.
     */
    private final Map<String, String> entryDrafts = new HashMap<>();

    /**
     * Current top section. It also changes the layout helpers: contentX and contentWidth return
     * full-width values for COMMANDS.
     */
    private Section section = Section.GENERAL;
    private GeneralSub generalSub = GeneralSub.TABS;
    private TradeSub tradeSub = TradeSub.WORDS;
    private TranquilSub tranquilSub = TranquilSub.TEMPORARY;
    private RulesSub rulesSub = RulesSub.LIST;
    private CaptureSub captureSub = CaptureSub.LIST;
    private ClanSub clanSub = ClanSub.CONFIG;
    private HelpSub helpSub = HelpSub.START;
    /**
     * True after any config change not yet forwarded. saveNow calls manager.onConfigChanged only
     * while it is set, then clears it, so repeated saves cost one write.
     */
    private boolean dirty;
    /**
     * Zero-based page of whichever list is on screen. It is shared by every paginated view, so
     * navigation resets it to 0 and each builder clamps it against its own maxPage before use.
     */
    private int listPage;
    /**
     * Shown centered near the bottom when not blank. Actions set it just before rebuilding, and
     * section or subsection switches clear it.
     */
    private String statusMessage = "";
    /**
     * Identify the entry-list item being edited. When editingOriginal is blank, the list input
     * adds a new value instead of updating one.
     */
    private String editingGroup = "";
    private String editingOriginal = "";

    /**
     * The selected rule is tracked by both index and id. selectedRule() prefers the id and
     * re-syncs the index from it, so reordering or inserting rules keeps the same rule selected.
     * The index is the fallback when the id is blank or no longer found.
     */
    private int selectedRuleIndex = -1;
    private String selectedRuleId = "";
    /**
     * A non-null conditionDraft switches the Conditions subsection into the editor. An index of -1
     * there means the draft is a new condition. The draft is always a copy, so the rule changes
     * only when the condition is saved.
     */
    private int conditionEditIndex = -1;
    private RuleCondition conditionDraft;
    /**
     * Non-null while the per-tab action editor is open. The drafts below hold the pending
     * replacement text and style until Guardar acción copies them into that tab's RuleTabAction;
     * closing the editor discards them.
     */
    private ChatTab actionEditingTab;
    private String actionReplacementDraft = "";
    private RuleTextColor actionColorDraft = RuleTextColor.DEFAULT;
    private boolean actionBoldDraft;
    private boolean actionUppercaseDraft;
    /**
     * Test input and its result lines. Both live on the screen, so they survive rebuilds and
     * switching between rule subsections.
     */
    private String ruleTestInput = "";
    private List<String> ruleTestLines = new ArrayList<>();
    /**
     * Capture chosen in the Mensajes list. The object itself is kept, so the detail view still
     * shows it after it leaves the recent list.
     */
    private ChatTabManager.CapturedMessage selectedCapture;
    /**
     * File name waiting for a second click on its Reemplazar button. An empty value means no
     * replacement is armed. Every import attempt resets it.
     */
    private String portableReplaceConfirm = "";

    /**
     * Reads config once from the manager. All edits on this screen write into that same object,
     * and the manager is told about them through onConfigChanged.
     */
    ChatConfigScreen(class_437 parent, ChatTabManager manager) {
        super(class_2561.method_43470("D3purador Chat - Configuración"));
        this.parent = parent;
        this.manager = manager;
        this.config = manager.config();
    }

    /**
     * Widget-building entry point that rebuild() re-runs after method_37067 clears the old
     * widgets. Labels are cleared first so text from the previous build does not pile up. Then the
     * navigation and the section content add their widgets. Finally the status label and the
     * Guardar/Cerrar row are placed relative to the current field_22789 width and field_22790
     * height.
     */
    @Override
    protected void method_25426() {
        labels.clear();
        buildTopNavigation();

        switch (section) {
            case GENERAL -> buildGeneral();
            case TRADE -> buildTrade();
            case TRANQUIL -> buildTranquil();
            case RULES -> buildRules();
            case CAPTURE -> buildCapture();
            case COMMANDS -> buildCommands();
            case CLAN -> buildClan();
            case HELP -> buildHelp();
        }

        // The status line sits 42 px above the bottom, between the pager at height-78 and the
        // button row at height-26.
        if (!statusMessage.isBlank()) {
            addLabel(statusMessage, this.field_22789 / 2, this.field_22790 - 42, 0xFFE080, true);
        }

        int bottomY = this.field_22790 - 26;
        method_37063(class_4185.method_46430(class_2561.method_43470("Guardar"), button -> {
            // dirty is forced so Guardar always writes, even when no edit has flagged a change.
            dirty = true;
            saveNow();
            statusMessage = "Configuración guardada.";
            rebuild();
        }).method_46434(this.field_22789 / 2 - 126, bottomY, 120, 20).method_46431());

        // method_25419 saves before switching back to the parent screen, so Cerrar never drops
        // pending edits.
        method_37063(class_4185.method_46430(class_2561.method_43470("Cerrar"), button -> method_25419())
                .method_46434(this.field_22789 / 2 + 6, bottomY, 120, 20).method_46431());
    }

    /**
     * Each button is the usable width divided by the section count, clamped to 48..90 px, and the
     * row is centered. With eight sections and width 854: (854-16)/8 = 104, clamped to 90, so the
     * row is 720 px and starts at (854-720)/2 = 67. At width 300: 284/8 = 35 is raised to 48, the
     * 384 px row is wider than the screen, and the start clamps to SIDE_X.
     */
    private void buildTopNavigation() {
        int count = Section.values().length;
        int navWidth = Math.max(48, Math.min(90, (this.field_22789 - 16) / count));
        int navStart = Math.max(SIDE_X, (this.field_22789 - navWidth * count) / 2);
        int x = navStart;
        for (Section value : Section.values()) {
            // Pending edits are saved before switching. Then page, status and every open editor
            // (entry, condition, action) are reset, so the new section never shows another
            // section's draft.
            class_4185 button = class_4185.method_46430(class_2561.method_43470(value.label), ignored -> {
                saveNow();
                section = value;
                listPage = 0;
                statusMessage = "";
                clearEntryEditor();
                conditionDraft = null;
                actionEditingTab = null;
                rebuild();
            }).method_46434(x, TOP_NAV_Y, navWidth - 2, 20).method_46431();
            // The button of the current section is inactive, which marks it as selected and makes
            // a no-op switch impossible.
            button.field_22763 = value != section;
            method_37063(button);
            x += navWidth;
        }
    }

    private void buildGeneral() {
        // Side buttons are indexed 0..3 for vertical placement. Each lambda only sets generalSub;
        // addSideButton does the saving and resetting around it.
        addSideButton("Pestañas", generalSub == GeneralSub.TABS, 0, () -> generalSub = GeneralSub.TABS);
        addSideButton("Servidor", generalSub == GeneralSub.SERVER, 1, () -> generalSub = GeneralSub.SERVER);
        addSideButton("Delimitadores", generalSub == GeneralSub.DELIMITERS, 2, () -> generalSub = GeneralSub.DELIMITERS);
        addSideButton("Historial", generalSub == GeneralSub.HISTORY, 3, () -> generalSub = GeneralSub.HISTORY);

        switch (generalSub) {
            case TABS -> buildVisibleTabs();
            case SERVER -> buildServerSettings();
            // Delimiters are free text (nickOnly false) limited to 8 characters and stored in
            // config.chatDelimiters under the delimiter group.
            case DELIMITERS -> buildEntryList("Delimitadores entre autor y mensaje",
                    "Puedes activar varios. Sirven para separar cabecera y contenido.", ChatTabsConfig.ENTRY_CHAT_DELIMITERS,
                    config.chatDelimiters, "Otro delimitador", false, 8);
            case HISTORY -> buildHistorySettings();
        }
    }

    /**
     * One row per ChatTab with a visibility toggle. A row is at most 360 px wide, and the name
     * part takes rowWidth-116 but no less than 110. With a content width of 400, rowWidth is 360,
     * the name is 244 px and the toggle is 360-244-6 = 110 px. GLOBAL's toggle is inactive and its
     * handler also returns early.
     */
    private void buildVisibleTabs() {
        int x = contentX(), w = contentWidth();
        addLabel("Pestañas del chat", x + w / 2, CONTENT_TOP, 0xFFFFFF, true);
        addLabel("General siempre está activa. Puedes ocultar las demás sin borrar su configuración.", x + w / 2, 70, 0xB8B8B8, true);
        List<ChatTab> tabs = List.of(ChatTab.values());
        int startY = 90;
        int rows = rowsPerPage(startY, false);
        // maxPage is the last page index. With 9 tabs and 7 rows per page, (9-1)/7 = 1, so two
        // pages. An empty list also gives 0. listPage is clamped because another view may have
        // left it higher.
        int maxPage = Math.max(0, (tabs.size() - 1) / rows);
        listPage = Math.min(listPage, maxPage);
        int from = listPage * rows;
        int rowWidth = Math.min(360, w - 8);
        int left = Math.max(110, rowWidth - 116);
        int rowX = x + (w - rowWidth) / 2;
        int y = startY;
        for (int i = from; i < Math.min(tabs.size(), from + rows); i++) {
            ChatTab tab = tabs.get(i);
            class_4185 name = method_37063(class_4185.method_46430(class_2561.method_43470(tab.label()), ignored -> {})
                    .method_46434(rowX, y, left, 20).method_46431());
            name.field_22763 = false;
            String state = tab == ChatTab.GLOBAL ? "Siempre activo" : config.isTabVisible(tab) ? "Activado" : "Desactivado";
            class_4185 toggle = method_37063(class_4185.method_46430(class_2561.method_43470(state), ignored -> {
                if (tab == ChatTab.GLOBAL) return;
                config.setTabVisible(tab, !config.isTabVisible(tab));
                changedAndRebuild();
            }).method_46434(rowX + left + 6, y, rowWidth - left - 6, 20).method_46431());
            toggle.field_22763 = tab != ChatTab.GLOBAL;
            y += 23;
        }
        addPager(maxPage, x, w);
    }

    /**
     * The field writes config.serverName on every change and sets dirty. Nothing is written to
     * disk until the next saveNow, such as navigation, Guardar or closing.
     */
    private void buildServerSettings() {
        int x = contentX(), w = contentWidth();
        addLabel("Nombre exacto del servidor", x + w / 2, CONTENT_TOP, 0xFFFFFF, true);
        addLabel("Solo se compara con la cabecera antes del delimitador.", x + w / 2, 71, 0xB8B8B8, true);
        addLabel("Ej.: DIOSESMON no coincide con DIOSESMONsitos.", x + w / 2, 84, 0xB8B8B8, true);
        int fw = Math.min(320, w - 20);
        addTextFieldAt(x + (w - fw) / 2, 108, fw, config.serverName, 64, value -> config.serverName = value);
        addLabel("Déjalo vacío si el servidor no usa un nombre fijo en la cabecera.", x + w / 2, 136, 0xD0D0D0, true);
    }

    /**
     * Each change parses the trimmed text as an int. While typing 1200, the stored value passes
     * through 1, 12 and 120. Text that does not parse leaves the previous number in place, but
     * dirty is still set by addTextFieldAt.
     */
    private void buildHistorySettings() {
        int x = contentX(), w = contentWidth();
        addLabel("Historial", x + w / 2, CONTENT_TOP, 0xFFFFFF, true);
        addLabel("Cantidad máxima de mensajes recordados por el organizador (50–5000).", x + w / 2, 72, 0xB8B8B8, true);
        addTextFieldAt(x + Math.max(10, (w - 300) / 2), 100, Math.min(300, w - 20), Integer.toString(config.maxStoredMessages), 8, value -> {
            try { config.maxStoredMessages = Integer.parseInt(value.trim()); } catch (NumberFormatException ignored) {}
        });
    }

    private void buildTrade() {
        addSideButton("Palabras", tradeSub == TradeSub.WORDS, 0, () -> tradeSub = TradeSub.WORDS);
        addSideButton("Opciones", tradeSub == TradeSub.OPTIONS, 1, () -> tradeSub = TradeSub.OPTIONS);
        // WORDS reuses the generic entry editor on config.tradeKeywords with a 128-character
        // limit. OPTIONS shows a single toggle.
        if (tradeSub == TradeSub.WORDS) {
            buildEntryList("Palabras de Comercio", "La lógica clásica de Comercio se mantiene igual que en la V1.",
                    ChatTabsConfig.ENTRY_TRADE, config.tradeKeywords, "Nueva palabra comercial", false, 128);
        } else {
            // The runnable only flips tradeWholeWord. addOptionRow then marks dirty, saves and
            // rebuilds, so the button caption shows the new mode immediately.
            buildOptionToggle("Coincidencia de Comercio", config.tradeWholeWord ? "Palabra completa" : "Coincidencia parcial",
                    () -> config.tradeWholeWord = !config.tradeWholeWord,
                    "Con palabra completa, “compro” no detecta “comprobante”.");
        }
    }

    private void buildTranquil() {
        addSideButton("Temporales", tranquilSub == TranquilSub.TEMPORARY, 0, () -> tranquilSub = TranquilSub.TEMPORARY);
        addSideButton("Permanentes", tranquilSub == TranquilSub.PERMANENT, 1, () -> tranquilSub = TranquilSub.PERMANENT);
        // Both subsections share one builder that differs only by the permanent flag.
        buildMuteList(tranquilSub == TranquilSub.PERMANENT);
    }

    /**
     * Entries come from manager.muteEntries() filtered to the requested kind and paginated from y
     * 118. The name column is w-140 wide with a floor of 80, leaving exactly 4+72+4+56+4 = 140 px
     * for two buttons and their gaps. All changes go through the manager with field_22787, and the
     * rows are re-read on the next rebuild.
     */
    private void buildMuteList(boolean permanent) {
        int x = contentX(), w = contentWidth();
        addLabel(permanent ? "Silencios permanentes" : "Silencios de esta sesión", x + w / 2, CONTENT_TOP, 0xFFFFFF, true);
        addLabel("Tranquilo conserva su funcionamiento: Comercio y jugadores silenciados quedan fuera.", x + w / 2, 69, 0xB8B8B8, true);
        addMuteInput(permanent, 90);
        List<ChatTabManager.MuteEntry> entries = manager.muteEntries().stream()
                .filter(candidate -> candidate.permanent() == permanent).toList();
        int startY = 118;
        int rows = rowsPerPage(startY, false);
        int maxPage = Math.max(0, (entries.size() - 1) / rows);
        listPage = Math.min(listPage, maxPage);
        int from = listPage * rows;
        int valueWidth = Math.max(80, w - 140);
        int y = startY;
        for (int i = from; i < Math.min(entries.size(), from + rows); i++) {
            ChatTabManager.MuteEntry entry = entries.get(i);
            class_4185 value = method_37063(class_4185.method_46430(class_2561.method_43470(entry.username()), ignored -> {})
                    .method_46434(x, y, valueWidth, 20).method_46431());
            value.field_22763 = false;
            if (permanent) {
                // Permanent mutes also have an on/off flag stored as a config entry in
                // ENTRY_MUTED_PERMANENT, keyed by username. Toggling it keeps the mute listed.
                boolean enabled = config.isEntryEnabled(ChatTabsConfig.ENTRY_MUTED_PERMANENT, entry.username());
                method_37063(class_4185.method_46430(class_2561.method_43470(enabled ? "Activado" : "Desactivado"), ignored -> {
                    config.setEntryEnabled(ChatTabsConfig.ENTRY_MUTED_PERMANENT, entry.username(), !enabled);
                    changedAndRebuild();
                }).method_46434(x + valueWidth + 4, y, 72, 20).method_46431());
                method_37063(class_4185.method_46430(class_2561.method_43470("Eliminar"), ignored -> {
                    manager.unmute(entry.username(), field_22787);
                    statusMessage = "Silencio eliminado: " + entry.username();
                    rebuild();
                }).method_46434(x + valueWidth + 80, y, 56, 20).method_46431());
            } else {
                // Session rows can be promoted to permanent through the manager. The row then
                // moves to the other subsection's list on rebuild.
                method_37063(class_4185.method_46430(class_2561.method_43470("Permanente"), ignored -> {
                    manager.setMutePermanent(entry.username(), true, field_22787);
                    statusMessage = "Silencio permanente: " + entry.username();
                    rebuild();
                }).method_46434(x + valueWidth + 4, y, 72, 20).method_46431());
                method_37063(class_4185.method_46430(class_2561.method_43470("Quitar"), ignored -> {
                    manager.unmute(entry.username(), field_22787);
                    statusMessage = "Silencio eliminado: " + entry.username();
                    rebuild();
                }).method_46434(x + valueWidth + 80, y, 56, 20).method_46431());
            }
            y += 23;
        }
        addPager(maxPage, x, w);
    }

    /**
     * The text field is created per build and read only at click time, so typed text is lost on
     * any rebuild, including a failed validation. The nick must be 1 to 16 letters, digits or
     * underscores after trimming. Anything else only sets the error status. The field's
     * 16-character limit matches the pattern's upper bound.
     */
    private void addMuteInput(boolean permanent, int y) {
        int x = contentX(), w = contentWidth(), action = 102;
        class_342 field = createTextField(x, y, Math.max(70, w - action - 4), "Nick");
        field.method_1880(16);
        method_37063(field);
        method_37063(class_4185.method_46430(class_2561.method_43470(permanent ? "Añadir permanente" : "Silenciar sesión"), ignored -> {
            String nick = field.method_1882().trim();
            if (!nick.matches("[A-Za-z0-9_]{1,16}")) { statusMessage = "Nick inválido."; rebuild(); return; }
            if (permanent) manager.addPermanentMute(nick, field_22787); else manager.addTemporaryMute(nick, field_22787);
            statusMessage = "Jugador añadido: " + nick;
            rebuild();
        }).method_46434(x + Math.max(70, w - action - 4) + 4, y, action, 20).method_46431());
    }

    private void buildRules() {
        addSideButton("Lista", rulesSub == RulesSub.LIST, 0, () -> rulesSub = RulesSub.LIST);
        addSideButton("Datos", rulesSub == RulesSub.BASICS, 1, () -> rulesSub = RulesSub.BASICS);
        addSideButton("Condiciones", rulesSub == RulesSub.CONDITIONS, 2, () -> rulesSub = RulesSub.CONDITIONS);
        addSideButton("Acciones", rulesSub == RulesSub.ACTIONS, 3, () -> rulesSub = RulesSub.ACTIONS);
        addSideButton("Probar", rulesSub == RulesSub.TEST, 4, () -> rulesSub = RulesSub.TEST);
        addSideButton("Portátil", rulesSub == RulesSub.PORTABLE, 5, () -> rulesSub = RulesSub.PORTABLE);

        // LIST and PORTABLE work without a selected rule and return early. The other four
        // subsections edit one rule and need selectedRule() to resolve.
        if (rulesSub == RulesSub.LIST) {
            buildRuleList();
            return;
        }
        if (rulesSub == RulesSub.PORTABLE) {
            buildPortableRules();
            return;
        }

        ChatRule rule = selectedRule();
        // No rule is resolved when nothing was selected, the list is empty, or the selected rule
        // was deleted or replaced. In that case a hint and a shortcut to Lista are shown.
        if (rule == null) {
            int x = contentX(), w = contentWidth();
            addLabel("Selecciona una regla en “Lista” o crea una nueva.", x + w / 2, 86, 0xFFE080, true);
            method_37063(class_4185.method_46430(class_2561.method_43470("Ir a Lista"), ignored -> {
                rulesSub = RulesSub.LIST;
                rebuild();
            }).method_46434(x + w / 2 - 60, 114, 120, 20).method_46431());
            return;
        }

        switch (rulesSub) {
            case BASICS -> buildRuleBasics(rule);
            case CONDITIONS -> buildRuleConditions(rule);
            case ACTIONS -> buildRuleActions(rule);
            case TEST -> buildRuleTest(rule);
            default -> {}
        }
    }

    /**
     * Rules appear in config.rules order, numbered from 1, which is their priority. A null list
     * shows as empty. The name column gets what is left after five buttons totaling 206 px and 20
     * px of gaps, with a floor of 80. With w 500 that is 274 px.
     */
    private void buildRuleList() {
        int x = contentX(), w = contentWidth();
        addLabel("Reglas - prioridad de arriba hacia abajo", x + w / 2, CONTENT_TOP, 0xFFFFFF, true);
        addLabel("La regla 1 tiene mayor prioridad. ↑ y ↓ cambian el orden sin borrar nada.",
                x + w / 2, 69, 0xB8B8B8, true);
        // The new rule is selected, saved at once and opened at BASICS. Where addRule places it in
        // the list is decided by the config, and selectRule records its index wherever that is.
        method_37063(class_4185.method_46430(class_2561.method_43470("+ Nueva regla"), ignored -> {
            ChatRule created = config.addRule();
            selectRule(created);
            dirty = true;
            saveNow();
            rulesSub = RulesSub.BASICS;
            statusMessage = "Regla creada. Paso 1: nombre y comportamiento general.";
            rebuild();
        }).method_46434(x, 87, 110, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Abrir ayuda"), ignored -> {
            section = Section.HELP;
            helpSub = HelpSub.PRIORITY;
            rebuild();
        }).method_46434(x + 116, 87, 90, 20).method_46431());

        // config.rules is read directly, so rows reflect the latest moves and deletions on each
        // rebuild.
        List<ChatRule> rules = config.rules == null ? List.of() : config.rules;
        int startY = 114, rows = rowsPerPage(startY, false);
        int maxPage = Math.max(0, (rules.size() - 1) / rows);
        listPage = Math.min(listPage, maxPage);
        int from = listPage * rows;
        int y = startY;
        int upW = 24, downW = 24, editW = 44, stateW = 66, delW = 48;
        int gaps = 20;
        int nameW = Math.max(80, w - upW - downW - editW - stateW - delW - gaps);
        for (int i = from; i < Math.min(rules.size(), from + rows); i++) {
            // The loop index is copied into an effectively final local for the button lambdas.
            int index = i;
            ChatRule rule = rules.get(i);
            String displayName = (i + 1) + ". " + shorten(rule.name, 34);
            class_4185 name = method_37063(class_4185.method_46430(class_2561.method_43470(displayName), ignored -> {})
                    .method_46434(x, y, nameW, 20).method_46431());
            name.field_22763 = false;

            int bx = x + nameW + 4;
            // moveRule is called with -1 and the selection index is set to index-1, clamped at 0.
            // selectedRule() resolves by id first, so the selection follows the rule either way.
            // The button is inactive on the first row, and ↓ is inactive on the last.
            class_4185 up = method_37063(class_4185.method_46430(class_2561.method_43470("↑"), ignored -> {
                config.moveRule(index, -1);
                selectedRuleIndex = Math.max(0, index - 1);
                changedAndRebuild();
            }).method_46434(bx, y, upW, 20).method_46431());
            up.field_22763 = index > 0;
            bx += upW + 4;

            class_4185 down = method_37063(class_4185.method_46430(class_2561.method_43470("↓"), ignored -> {
                config.moveRule(index, 1);
                selectedRuleIndex = Math.min(config.rules.size() - 1, index + 1);
                changedAndRebuild();
            }).method_46434(bx, y, downW, 20).method_46431());
            down.field_22763 = index + 1 < rules.size();
            bx += downW + 4;

            method_37063(class_4185.method_46430(class_2561.method_43470("Editar"), ignored -> {
                selectRule(rule);
                rulesSub = RulesSub.BASICS;
                statusMessage = "";
                rebuild();
            }).method_46434(bx, y, editW, 20).method_46431());
            bx += editW + 4;

            // The enable flag is flipped directly on the rule object, then saved and redrawn.
            method_37063(class_4185.method_46430(class_2561.method_43470(rule.enabled ? "Activa" : "Inactiva"), ignored -> {
                rule.enabled = !rule.enabled;
                changedAndRebuild();
            }).method_46434(bx, y, stateW, 20).method_46431());
            bx += stateW + 4;

            method_37063(class_4185.method_46430(class_2561.method_43470("Borrar"), ignored -> {
                // Whether the deleted rule is the selected one is checked by id before removal.
                // Otherwise the index is clamped to the shorter list. When the list becomes empty,
                // size()-1 gives -1, which means no selection.
                boolean deletingSelected = rule.id != null && rule.id.equals(selectedRuleId);
                config.removeRule(rule);
                if (deletingSelected) clearSelectedRule();
                else if (selectedRuleIndex >= config.rules.size()) selectedRuleIndex = config.rules.size() - 1;
                statusMessage = "Regla eliminada.";
                changedAndRebuild();
            }).method_46434(bx, y, delW, 20).method_46431());
            y += 23;
        }
        addPager(maxPage, x, w);
    }

    /**
     * Export and import go through config. Failures are logged with their exception and shown as a
     * status message instead of propagating out of the click handler.
     */
    private void buildPortableRules() {
        int x = contentX(), w = contentWidth();
        addLabel("Reglas portables", x + w / 2, CONTENT_TOP, 0xFFFFFF, true);
        addLabel("Exporta todas las reglas con sus condiciones, prioridad, acciones y formato visual.",
                x + w / 2, 69, 0xB8B8B8, true);
        addLabel("Copia el archivo a otro PC y colócalo en esta misma carpeta para importarlo.",
                x + w / 2, 82, 0xB8B8B8, true);

        // Only the exported file's name is shown, not its full path.
        method_37063(class_4185.method_46430(class_2561.method_43470("Exportar todas"), ignored -> {
            try {
                Path exported = config.exportPortableRules();
                statusMessage = "Exportado: " + exported.getFileName();
            } catch (Exception exception) {
                OrganizadorD3ChatClient.LOGGER.warn("No se pudieron exportar las reglas.", exception);
                statusMessage = "No se pudieron exportar las reglas.";
            }
            rebuild();
        }).method_46434(x, 101, 115, 20).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("Abrir carpeta"), ignored -> {
            statusMessage = manager.openPortableRulesFolder()
                    ? "Carpeta de reglas portables abierta."
                    : "No fue posible abrir la carpeta.";
            rebuild();
        }).method_46434(x + 121, 101, 115, 20).method_46431());

        // Files are listed as the config returns them. With none, a hint replaces the list and the
        // pager.
        List<Path> files = config.portableRuleFiles();
        if (files.isEmpty()) {
            addLabel("No hay archivos .d3reglas.json en la carpeta todavía.",
                    x + w / 2, 143, 0xFFE080, true);
            return;
        }

        int y = 133;
        // Portable files use 24 px rows and a 78 px bottom reserve instead of rowsPerPage, which
        // leaves room for the pager and the explanatory label at height-52.
        int rows = Math.max(1, (this.field_22790 - y - 78) / 24);
        int maxPage = Math.max(0, (files.size() - 1) / rows);
        listPage = Math.min(listPage, maxPage);
        int from = listPage * rows;
        int mergeW = 72, replaceW = 88;
        // The name column takes w minus 160 px of buttons and 8 px of gaps, but never less than
        // 100.
        int nameW = Math.max(100, w - mergeW - replaceW - 8);
        for (int i = from; i < Math.min(files.size(), from + rows); i++) {
            Path file = files.get(i);
            String fileName = file.getFileName().toString();
            class_4185 name = method_37063(class_4185.method_46430(class_2561.method_43470(shorten(fileName, 44)), ignored -> {})
                    .method_46434(x, y, nameW, 20).method_46431());
            name.field_22763 = false;

            // Merge imports with replace false and reports how many rules were added; a count of 0
            // gets its own message. dirty is forced so the merged rules are saved immediately. Any
            // armed replacement is cancelled.
            method_37063(class_4185.method_46430(class_2561.method_43470("Mezclar"), ignored -> {
                try {
                    int count = config.importPortableRules(file, false);
                    dirty = true;
                    saveNow();
                    statusMessage = count == 0
                            ? "No había reglas nuevas para importar."
                            : "Importadas " + count + " reglas sin borrar las actuales.";
                } catch (Exception exception) {
                    OrganizadorD3ChatClient.LOGGER.warn("No se pudieron importar las reglas.", exception);
                    statusMessage = "Archivo de reglas no compatible o dañado.";
                }
                portableReplaceConfirm = "";
                rebuild();
            }).method_46434(x + nameW + 4, y, mergeW, 20).method_46431());

            // Replacing takes two clicks. The first stores this file's name, and the rebuild
            // relabels this row's button CONFIRMAR. A second click on the same row imports with
            // replace true. Clicking Reemplazar on another file re-arms on that file instead.
            boolean confirming = fileName.equals(portableReplaceConfirm);
            method_37063(class_4185.method_46430(class_2561.method_43470(confirming ? "CONFIRMAR" : "Reemplazar"),
                    ignored -> {
                        if (!confirming) {
                            portableReplaceConfirm = fileName;
                            statusMessage = "Pulsa CONFIRMAR para reemplazar todas tus reglas actuales.";
                            rebuild();
                            return;
                        }
                        try {
                            int count = config.importPortableRules(file, true);
                            // After a full replacement the old selection may point at a rule that
                            // no longer exists, so it is cleared before saving.
                            clearSelectedRule();
                            dirty = true;
                            saveNow();
                            statusMessage = "Reglas reemplazadas: " + count + ".";
                        } catch (Exception exception) {
                            OrganizadorD3ChatClient.LOGGER.warn("No se pudieron reemplazar las reglas.", exception);
                            statusMessage = "Archivo de reglas no compatible o dañado.";
                        }
                        portableReplaceConfirm = "";
                        rebuild();
                    }).method_46434(x + nameW + mergeW + 8, y, replaceW, 20).method_46431());
            y += 24;
        }
        addPager(maxPage, x, w);
        addLabel("Mezclar conserva tus reglas actuales. Reemplazar deja exactamente las del archivo.",
                x + w / 2, this.field_22790 - 52, 0xB8B8B8, true);
    }

    /**
     * buildRuleEditorHeader returns 118, so the name label is at 118 and its field at 131. The
     * option rows follow at 164 and 192, the two explanation lines at 228 and 242, and the buttons
     * at 270. The name field writes rule.name on every change.
     */
    private void buildRuleBasics(ChatRule rule) {
        int x = contentX(), w = contentWidth();
        int top = buildRuleEditorHeader(rule, "Paso 1 de 4 · Datos generales");
        addLabel("Nombre de la regla", x, top, 0xD0D0D0, false);
        addTextFieldAt(x, top + 13, Math.min(380, w), rule.name, 80, value -> rule.name = value);

        int y = top + 46;
        // Option rows flip fields on the rule object directly. addOptionRow then saves and
        // rebuilds.
        addOptionRow("Estado", rule.enabled ? "Activada" : "Desactivada", y, () -> rule.enabled = !rule.enabled);
        y += 28;
        addOptionRow("Al coincidir", rule.stopAfterMatch ? "Detener reglas inferiores" : "Seguir revisando",
                y, () -> rule.stopAfterMatch = !rule.stopAfterMatch);
        y += 36;
        addLabel("“Detener” evita que una regla de menor prioridad cambie ese mensaje.", x + w / 2, y, 0xB8B8B8, true);
        addLabel("“Seguir” permite que reglas inferiores actúen en otras pestañas que aún no tengan acción.",
                x + w / 2, y + 14, 0xB8B8B8, true);
        method_37063(class_4185.method_46430(class_2561.method_43470("Siguiente: Condiciones →"), ignored -> {
            rulesSub = RulesSub.CONDITIONS;
            rebuild();
        }).method_46434(x, y + 42, 160, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Duplicar regla"), ignored -> {
            // The copy becomes the selection, so further edits in this editor apply to the copy
            // and not the original.
            ChatRule copy = config.duplicateRule(rule);
            selectRule(copy);
            dirty = true;
            saveNow();
            statusMessage = "Regla duplicada. Cambia solo la pestaña o acción que necesites.";
            rebuild();
        }).method_46434(x + 168, y + 42, 120, 20).method_46431());
    }

    /**
     * While a draft exists, the editor replaces the list. The first condition starts the
     * evaluation; later ones show their join.
     */
    private void buildRuleConditions(ChatRule rule) {
        if (conditionDraft != null) {
            buildConditionEditor(rule);
            return;
        }

        int x = contentX(), w = contentWidth();
        int top = buildRuleEditorHeader(rule, "Paso 2 de 4 · Condiciones");
        addLabel("Combina condiciones con Y, O, Y NO u O NO. La primera inicia la evaluación.",
                x + w / 2, top, 0xB8B8B8, true);
        method_37063(class_4185.method_46430(class_2561.method_43470("+ Condición"), ignored -> {
            conditionEditIndex = -1;
            // A new draft joins with FIRST when the rule has no conditions, and AND otherwise. It
            // targets MESSAGE with CONTAINS and an empty value, which must be filled in before
            // saving.
            conditionDraft = new RuleCondition(rule.conditions.isEmpty() ? RuleJoin.FIRST : RuleJoin.AND,
                    RuleTarget.MESSAGE, RuleConditionType.CONTAINS, "");
            rebuild();
        }).method_46434(x, top + 18, 100, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("¿Cómo funciona?"), ignored -> {
            section = Section.HELP;
            helpSub = HelpSub.CONDITIONS;
            rebuild();
        }).method_46434(x + 106, top + 18, 108, 20).method_46431());

        int startY = top + 45;
        int rows = rowsPerPage(startY, false);
        int maxPage = Math.max(0, (rule.conditions.size() - 1) / rows);
        listPage = Math.min(listPage, maxPage);
        int from = listPage * rows;
        int y = startY;
        int joinW = 44, typeW = 94, targetW = 82, editW = 44, delW = 44;
        // The five fixed columns total 44+94+82+44+44 = 308 px, plus 20 px of gaps. The value
        // column takes the rest, at least 70. With w 500, valueW = 500-308-20 = 172.
        int valueW = Math.max(70, w - joinW - typeW - targetW - editW - delW - 20);
        for (int i = from; i < Math.min(rule.conditions.size(), from + rows); i++) {
            RuleCondition condition = rule.conditions.get(i);
            int bx = x;
            // The first row always reads Inicio, whatever join is stored in it.
            class_4185 join = method_37063(class_4185.method_46430(class_2561.method_43470(i == 0 ? "Inicio" : condition.join.label()), ignored -> {})
                    .method_46434(bx, y, joinW, 20).method_46431());
            join.field_22763 = false;
            bx += joinW + 4;
            class_4185 type = method_37063(class_4185.method_46430(class_2561.method_43470(shorten(condition.type.label(), 15)), ignored -> {})
                    .method_46434(bx, y, typeW, 20).method_46431());
            type.field_22763 = false;
            bx += typeW + 4;
            class_4185 target = method_37063(class_4185.method_46430(class_2561.method_43470(shorten(condition.target.label(), 12)), ignored -> {})
                    .method_46434(bx, y, targetW, 20).method_46431());
            target.field_22763 = false;
            bx += targetW + 4;
            class_4185 value = method_37063(class_4185.method_46430(class_2561.method_43470(shorten(condition.value, 22)), ignored -> {})
                    .method_46434(bx, y, valueW, 20).method_46431());
            value.field_22763 = false;
            bx += valueW + 4;
            int index = i;
            method_37063(class_4185.method_46430(class_2561.method_43470("Editar"), ignored -> {
                conditionEditIndex = index;
                // Editing works on a copy, so Cancelar leaves the stored condition untouched.
                conditionDraft = condition.copy();
                rebuild();
            }).method_46434(bx, y, editW, 20).method_46431());
            bx += editW + 4;
            method_37063(class_4185.method_46430(class_2561.method_43470("Borrar"), ignored -> {
                // After a removal, the join of the new first condition is forced to FIRST. This
                // keeps the head of the list as the start of the evaluation, even when the
                // condition removed was the old first one.
                rule.conditions.remove(index);
                if (!rule.conditions.isEmpty()) rule.conditions.get(0).join = RuleJoin.FIRST;
                changedAndRebuild();
            }).method_46434(bx, y, delW, 20).method_46431());
            y += 23;
        }
        // The warning line is drawn 20 px below the list start when the rule has no conditions.
        if (rule.conditions.isEmpty()) {
            addLabel("Esta regla aún no tiene condiciones y, por seguridad, nunca coincidirá.",
                    x + w / 2, startY + 20, 0xFFE080, true);
        } else {
            // The summary goes 8 px under the last row but never lower than height-86. That always
            // passes addConditionPlainLanguage's height-80 check from this call.
            addConditionPlainLanguage(rule, x, w, Math.min(this.field_22790 - 86, y + 8));
        }
        addPager(maxPage, x, w);
    }

    /**
     * Edits conditionDraft in place. The three option rows cycle join, target and type through
     * next(). Every cycle goes through addOptionRow, which also marks dirty and saves the config.
     * The help lines under the rows follow the draft's current target and type.
     */
    private void buildConditionEditor(ChatRule rule) {
        int x = contentX(), w = contentWidth();
        RuleCondition draft = conditionDraft;
        boolean isNew = conditionEditIndex < 0;
        int top = buildRuleEditorHeader(rule, isNew ? "Nueva condición" : "Editar condición " + (conditionEditIndex + 1));
        addLabel("Usa “Coincide patrón” cuando quieras variables como {user} o {cualquiera}.",
                x + w / 2, top, 0xB8B8B8, true);

        int y = top + 24;
        // The join is fixed at Inicio for the first existing condition, or for a new condition on
        // an empty rule. Clicks on that row change nothing in those cases.
        addOptionRow("Unión con la anterior", isFirstCondition(rule, conditionEditIndex) ? "Inicio" : draft.join.label(), y, () -> {
            if (!isFirstCondition(rule, conditionEditIndex)) draft.join = draft.join.next();
        });
        y += 28;
        addOptionRow("Buscar en", draft.target.label(), y, () -> draft.target = draft.target.next());
        y += 28;
        addOptionRow("Comparación", draft.type.label(), y, () -> draft.type = draft.type.next());

        y += 30;
        addLabel("Buscar en = qué parte del chat revisa esta condición.", x, y, 0xB8B8B8, false);
        y += 13;
        addLabel(conditionTargetHelp(draft.target), x, y, 0xB8B8B8, false);
        y += 13;
        addLabel(conditionTypeHelp(draft.type), x, y, 0xB8B8B8, false);

        y += 20;
        addLabel("Valor o patrón", x, y, 0xD0D0D0, false);
        // The value field is at least 100 px wide, accepts up to 512 characters, and writes
        // draft.value on every change. A null value is shown as empty.
        class_342 field = createTextField(x, y + 13, Math.max(100, w - 4), "Valor de la condición");
        field.method_1880(512);
        field.method_1852(draft.value == null ? "" : draft.value);
        field.method_1863(value -> draft.value = value);
        method_37063(field);

        y += 45;
        method_37063(class_4185.method_46430(class_2561.method_43470("Guardar condición"), ignored -> {
            // A blank value is rejected except for CONTAINS_NUMBER. The status message explains,
            // and the draft stays open.
            if (draft.type != RuleConditionType.CONTAINS_NUMBER && (draft.value == null || draft.value.isBlank())) {
                statusMessage = "Escribe un valor para la condición.";
                rebuild();
                return;
            }
            // A copy is stored, so the draft object is never shared with the rule. A new condition
            // goes to the end of the list; an edited one replaces the entry at conditionEditIndex.
            if (isNew) rule.conditions.add(draft.copy());
            else rule.conditions.set(conditionEditIndex, draft.copy());
            // The first join is re-forced to FIRST because a new draft on an empty rule, or a
            // cycled join, could have left another value.
            if (!rule.conditions.isEmpty()) rule.conditions.get(0).join = RuleJoin.FIRST;
            conditionDraft = null;
            conditionEditIndex = -1;
            statusMessage = "Condición guardada.";
            changedAndRebuild();
        }).method_46434(x, y, 130, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Cancelar"), ignored -> {
            conditionDraft = null;
            conditionEditIndex = -1;
            statusMessage = "Edición cancelada.";
            rebuild();
        }).method_46434(x + 136, y, 80, 20).method_46431());
    }

    /**
     * Index 0 is the first existing condition. A negative index marks a new draft, which is first
     * only on a rule with no conditions. Example: a new draft on a rule with two conditions gives
     * false, so its join can be cycled.
     */
    private boolean isFirstCondition(ChatRule rule, int index) {
        return index == 0 || (index < 0 && rule.conditions.isEmpty());
    }

    /**
     * Builds a one-line summary of the enabled conditions. A join is written before every
     * condition after index 0, even when it is the first enabled one: with condition 0 disabled,
     * the text starts with condition 1's join. Values are cut to 18 characters and the whole line
     * to 92.
     */
    private void addConditionPlainLanguage(ChatRule rule, int x, int w, int y) {
        if (y > this.field_22790 - 80) return;
        addLabel("Lectura simple:", x, y, 0xD0D0D0, false);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < rule.conditions.size(); i++) {
            RuleCondition c = rule.conditions.get(i);
            if (!c.enabled) continue;
            if (!text.isEmpty()) text.append(' ');
            if (i > 0) text.append(c.join.label()).append(' ');
            text.append(c.type.label()).append(" “").append(shorten(c.value, 18)).append("” en ")
                    .append(c.target.label()).append('.');
        }
        addLabel(shorten(text.toString(), 92), x, y + 13, 0xB8B8B8, false);
    }

    /**
     * Works in two modes. With actionEditingTab set, it edits that tab's RuleTabAction. Otherwise
     * it shows one row per ChatTab with a button that cycles action.mode and saves at once, and an
     * Editar button that is active only for REPLACE and SHOW_ORIGINAL.
     */
    private void buildRuleActions(ChatRule rule) {
        int x = contentX(), w = contentWidth();
        int top = buildRuleEditorHeader(rule, "Paso 3 de 4 · Acciones");
        addLabel("Esta misma regla puede hacer algo distinto en cada pestaña.", x + w / 2, top, 0xB8B8B8, true);
        addLabel("Ejemplo: General = Reemplazar · Servidor = Ocultar · resto = No modificar.",
                x + w / 2, top + 13, 0xB8B8B8, true);
        addLabel("Color, negrita y mayúsculas también se configuran por pestaña.", x + w / 2, top + 26, 0xB8B8B8, true);
        if (actionEditingTab != null) {
            RuleTabAction action = rule.action(actionEditingTab);
            addLabel("Editar acción · " + actionEditingTab.label(), x, top + 47, 0xFFFFFF, false);
            int y = top + 63;
            // Only REPLACE gets a replacement text field. Other modes keep the original text, so
            // only their style is editable. That choice also sets the y of the style buttons
            // below.
            if (action.mode == RuleActionMode.REPLACE) {
                addLabel("Texto de reemplazo", x, y, 0xD0D0D0, false);
                class_342 field = createTextField(x, y + 13, Math.max(100, w - 4), "Texto de reemplazo");
                field.method_1880(512);
                field.method_1852(actionReplacementDraft);
                field.method_1863(value -> actionReplacementDraft = value);
                method_37063(field);
                y += 42;
            } else {
                addLabel("Se conservará el texto original; aquí solo cambias su estilo.", x, y, 0xB8B8B8, false);
                y += 26;
            }

            addLabel("Formato visual", x, y, 0xD0D0D0, false);
            y += 15;
            // The three style buttons change only the drafts and rebuild without saving. Closing
            // the editor discards those changes.
            method_37063(class_4185.method_46430(colorButtonText(actionColorDraft), ignored -> {
                actionColorDraft = actionColorDraft.next();
                rebuild();
            }).method_46434(x, y, 150, 20).method_46431());
            method_37063(class_4185.method_46430(class_2561.method_43470(actionBoldDraft ? "Negrita: Sí" : "Negrita: No"), ignored -> {
                actionBoldDraft = !actionBoldDraft;
                rebuild();
            }).method_46434(x + 156, y, 110, 20).method_46431());
            method_37063(class_4185.method_46430(class_2561.method_43470(actionUppercaseDraft ? "MAYÚSCULAS: Sí" : "Mayúsculas: No"), ignored -> {
                actionUppercaseDraft = !actionUppercaseDraft;
                rebuild();
            }).method_46434(x + 272, y, 132, 20).method_46431());

            y += 28;
            addLabel("Usa Mostrar original + Estilo si solo quieres resaltar un legendario sin acortar el mensaje.",
                    x, y, 0xFFE080, false);
            y += 20;
            method_37063(class_4185.method_46430(class_2561.method_43470("Guardar acción"), ignored -> {
                // All four drafts are copied into the action, including the replacement draft when
                // the mode is not REPLACE, which then keeps the value loaded when the editor
                // opened.
                action.replacement = actionReplacementDraft;
                action.color = actionColorDraft;
                action.bold = actionBoldDraft;
                action.uppercase = actionUppercaseDraft;
                actionEditingTab = null;
                statusMessage = "Acción y formato guardados.";
                changedAndRebuild();
            }).method_46434(x, y, 120, 20).method_46431());
            method_37063(class_4185.method_46430(class_2561.method_43470("Cerrar editor"), ignored -> {
                actionEditingTab = null;
                rebuild();
            }).method_46434(x + 126, y, 110, 20).method_46431());
            addLabel("Variables: {user}, {clan}, {numero}, {mensaje}, {cualquiera}…", x, y + 28, 0xB8B8B8, false);
            return;
        }

        int y = top + 49;
        int nameW = Math.max(80, Math.min(120, w / 4));
        int editW = 70;
        // The mode button takes the space between the name (w/4, clamped to 80..120) and the 70 px
        // Editar button, with a floor of 120.
        int modeW = Math.max(120, w - nameW - editW - 8);
        for (ChatTab tab : ChatTab.values()) {
            RuleTabAction action = rule.action(tab);
            class_4185 name = method_37063(class_4185.method_46430(class_2561.method_43470(tab.label()), ignored -> {})
                    .method_46434(x, y, nameW, 20).method_46431());
            name.field_22763 = false;

            method_37063(class_4185.method_46430(class_2561.method_43470(action.mode.label()), ignored -> {
                action.mode = action.mode.next();
                changedAndRebuild();
            }).method_46434(x + nameW + 4, y, modeW, 20).method_46431());

            class_4185 edit = method_37063(class_4185.method_46430(class_2561.method_43470("Editar"), ignored -> {
                actionEditingTab = tab;
                // The drafts are seeded from the stored action. A null replacement becomes empty
                // and a null color becomes DEFAULT, so the editor never holds nulls.
                actionReplacementDraft = action.replacement == null ? "" : action.replacement;
                actionColorDraft = action.color == null ? RuleTextColor.DEFAULT : action.color;
                actionBoldDraft = action.bold;
                actionUppercaseDraft = action.uppercase;
                rebuild();
            }).method_46434(x + nameW + modeW + 8, y, editW, 20).method_46431());
            edit.field_22763 = action.mode == RuleActionMode.REPLACE || action.mode == RuleActionMode.SHOW_ORIGINAL;
            y += 23;
        }
    }

    /**
     * Result lines are colored by their first character: ✓ green, ✗ red, others gray. Each line is
     * 14 px, and drawing stops once the next y would pass height-60, so long results are cut off
     * on short screens.
     */
    private void buildRuleTest(ChatRule rule) {
        int x = contentX(), w = contentWidth();
        int top = buildRuleEditorHeader(rule, "Paso 4 de 4 · Probar");
        addLabel("Pega una línea del chat. La prueba no modifica el chat ni la configuración.", x + w / 2, top, 0xB8B8B8, true);
        class_342 field = createTextField(x, top + 24, Math.max(100, w - 4), "Mensaje de prueba");
        field.method_1880(512);
        field.method_1852(ruleTestInput);
        field.method_1863(value -> ruleTestInput = value);
        method_37063(field);
        // The test runs only on click. Typing just updates ruleTestInput, and old results stay
        // visible until the next run.
        method_37063(class_4185.method_46430(class_2561.method_43470("Probar"), ignored -> {
            runRuleTest(rule);
            rebuild();
        }).method_46434(x, top + 51, 80, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Limpiar"), ignored -> {
            ruleTestInput = "";
            ruleTestLines = new ArrayList<>();
            rebuild();
        }).method_46434(x + 86, top + 51, 80, 20).method_46431());

        int y = top + 83;
        for (String line : ruleTestLines) {
            addLabel(line, x, y, line.startsWith("✓") ? 0x80FF80 : line.startsWith("✗") ? 0xFF8080 : 0xD0D0D0, false);
            y += 14;
            if (y > this.field_22790 - 60) break;
        }
    }

    /**
     * Builds a RuleContext from one pasted line. The line is parsed into author, message and
     * delimiter, clan data is detected, and a fresh MessageClassifier assigns a category with GAME
     * origin. The single rule is tested and, on a match, previewed to get its per-tab output.
     * ruleTestLines is replaced on every run, and a blank input yields only the hint line.
     */
    private void runRuleTest(ChatRule rule) {
        String raw = ruleTestInput == null ? "" : ruleTestInput.trim();
        ruleTestLines = new ArrayList<>();
        if (raw.isBlank()) {
            ruleTestLines.add("✗ Escribe o pega primero un mensaje del chat.");
            return;
        }
        ChatLineParser.Parsed parsed = ChatLineParser.parse(raw, config);
        ClanDetector.Result clan = ClanDetector.detect(raw, parsed, config);
        MessageClassifier classifier = new MessageClassifier(config);
        MessageCategory category = classifier.classify(raw, MessageOrigin.GAME);
        // SERVER lines get no sender. For other lines the parser's sender wins, and the clan
        // detector's sender is the fallback when the parser found none.
        String sender = category == MessageCategory.SERVER ? null : parsed.sender() == null ? clan.sender() : parsed.sender();
        // A server subtype is derived only for SERVER lines. Other categories pass an empty
        // string, which also hides the subtype in the category line.
        String serverType = category == MessageCategory.SERVER ? ServerMessageParser.ruleType(raw) : "";
        RuleContext context = new RuleContext(raw, parsed.author(), parsed.message(), sender, clan.clan(), clan.rank(),
                config.serverName, parsed.delimiter(), ruleCategoryForTest(category), serverType);
        // Las capturas del detector de clan quedan disponibles como variables de la prueba.
        clan.captures().forEach(context::put);
        RuleEngine.TestResult result = RuleEngine.testSingleRule(rule, context);
        // The preview is computed only on a match. The empty RuleEvaluation keeps the variable
        // non-null, and the tab loop below is skipped in that case anyway.
        RuleEvaluation preview = result.matched()
                ? RuleEngine.previewSingleRule(rule, context)
                : new RuleEvaluation();

        ruleTestLines.add(result.matched() ? "✓ La regla coincide." : "✗ La regla no coincide.");
        ruleTestLines.add("Mensaje interpretado: " + shorten(parsed.message(), 58));
        ruleTestLines.add("Categoría: " + ruleCategoryForTest(category)
                + (serverType.isBlank() ? "" : " · Tipo servidor: " + serverType));

        if (result.matched()) {
            ruleTestLines.add("El mod encontró:");
            List<String> usedVariables = variablesUsedByRule(rule);
            int found = 0;
            // Only variables written in the rule's enabled condition values are listed, in order
            // of first appearance, and only those with a non-blank value. Listing stops once the
            // result reaches 12 lines, counting the three header lines and the heading above.
            for (String key : usedVariables) {
                String value = result.variables().getOrDefault(key, "");
                if (value.isBlank()) continue;
                ruleTestLines.add("  " + shorten(VariableDisplay.foundLine(key, value), 62));
                found++;
                if (ruleTestLines.size() >= 12) break;
            }
            if (found == 0) {
                ruleTestLines.add(usedVariables.isEmpty()
                        ? "  Esta regla no usa variables."
                        : "  Las variables de esta regla no obtuvieron un valor en este mensaje.");
            }
        }

        // Tabs left at DEFAULT are skipped. REPLACE shows the preview's replacement, uppercased
        // when the display asks for it. Other modes show their own label. Output stops at 14 lines
        // in total.
        if (result.matched()) {
            for (ChatTab tab : ChatTab.values()) {
                RuleTabAction action = rule.action(tab);
                if (action.mode == RuleActionMode.DEFAULT) continue;
                RuleDisplay display = preview.display(tab);
                String output = action.mode == RuleActionMode.REPLACE ? display.replacement() : action.mode.label();
                if (display.uppercase() && action.mode == RuleActionMode.REPLACE) output = output.toUpperCase(Locale.ROOT);
                String style = actionStyleSummary(display);
                ruleTestLines.add(tab.label() + " → " + shorten(output, 42)
                        + (style.isBlank() ? "" : " · " + style));
                if (ruleTestLines.size() >= 14) break;
            }
        }
    }

    /**
     * The LinkedHashSet removes duplicates while keeping first-seen order: {user} used in two
     * conditions is listed once. A null rule or null condition list gives an empty list.
     */
    private static List<String> variablesUsedByRule(ChatRule rule) {
        LinkedHashSet<String> names = new LinkedHashSet<>();
        if (rule == null || rule.conditions == null) return new ArrayList<>();
        for (RuleCondition condition : rule.conditions) {
            if (condition == null || !condition.enabled) continue;
            names.addAll(VariableDisplay.variablesIn(condition.value));
        }
        return new ArrayList<>(names);
    }

    /**
     * Maps each category to the Spanish name used in rule contexts and test output. A null
     * category gives an empty string.
     */
    private static String ruleCategoryForTest(MessageCategory category) {
        if (category == null) return "";
        return switch (category) {
            case TRADE -> "Comercio";
            case NO_TRADE -> "General";
            case SERVER -> "Servidor";
            case PRIVATE -> "Privado";
        };
    }

    /**
     * Joins the non-default color label, Negrita and MAYÚSCULAS with " · ". A bold display with
     * the default color gives just "Negrita". A fully default display gives an empty string, which
     * callers treat as no style.
     */
    private static String actionStyleSummary(RuleDisplay display) {
        if (display == null) return "";
        List<String> parts = new ArrayList<>();
        if (display.color() != null && display.color() != RuleTextColor.DEFAULT) {
            parts.add(display.color().label());
        }
        if (display.bold()) parts.add("Negrita");
        if (display.uppercase()) parts.add("MAYÚSCULAS");
        return String.join(" · ", parts);
    }

    /**
     * The caption is drawn in the chosen color as a preview, and DEFAULT gets no formatting. The
     * switch covers every RuleTextColor constant without a default branch, so a new constant will
     * not compile until a case is added here.
     */
    private static class_2561 colorButtonText(RuleTextColor color) {
        RuleTextColor safe = color == null ? RuleTextColor.DEFAULT : color;
        class_5250 text = class_2561.method_43470("Color: " + safe.label());
        class_124 formatting = switch (safe) {
            case DEFAULT -> null;
            case BLACK -> class_124.field_1074;
            case DARK_BLUE -> class_124.field_1058;
            case DARK_GREEN -> class_124.field_1077;
            case DARK_AQUA -> class_124.field_1062;
            case DARK_RED -> class_124.field_1079;
            case DARK_PURPLE -> class_124.field_1064;
            case GOLD -> class_124.field_1065;
            case GRAY -> class_124.field_1080;
            case DARK_GRAY -> class_124.field_1063;
            case BLUE -> class_124.field_1078;
            case GREEN -> class_124.field_1060;
            case AQUA -> class_124.field_1075;
            case RED -> class_124.field_1061;
            case LIGHT_PURPLE -> class_124.field_1076;
            case YELLOW -> class_124.field_1054;
            case WHITE -> class_124.field_1068;
        };
        if (formatting != null) text.method_27692(formatting);
        return text;
    }

    /**
     * Returns the help line under the target row. A null target gets a generic explanation instead
     * of failing.
     */
    private static String conditionTargetHelp(RuleTarget target) {
        if (target == null) return "Mensaje = texto limpio después del autor o del nombre del servidor.";
        return switch (target) {
            case MESSAGE -> "Mensaje = texto limpio después del autor/servidor y su separador.";
            case FULL_LINE -> "Línea completa = todo lo recibido, incluyendo autor, servidor y separador.";
            case AUTHOR -> "Autor = texto detectado antes del separador, por ejemplo DIOSESMON.";
            case USER -> "Usuario = nick del jugador detectado cuando el mensaje pertenece a un jugador.";
            case CLAN -> "Clan = nombre de clan detectado por los formatos configurados.";
            case CATEGORY -> "Categoría = clase general: Servidor, Privado, Comercio o General.";
            case SERVER_TYPE -> "Tipo de servidor = Conexión, Teletransporte, Comando aceptado, AutoAcceso u Otro.";
        };
    }

    /**
     * Returns the help line for the comparison type. Like the target help, the switch has no
     * default, so each new RuleConditionType needs a line here.
     */
    private static String conditionTypeHelp(RuleConditionType type) {
        if (type == null) return "Comparación = cómo se decide si el texto cumple la condición.";
        return switch (type) {
            case PATTERN -> "Coincide patrón = debe encajar completo; permite variables como {user} y {cualquiera}.";
            case CONTAINS -> "Contiene = basta con que ese texto aparezca en cualquier parte.";
            case NOT_CONTAINS -> "No contiene = coincide cuando ese texto no aparece.";
            case EXACT -> "Es exactamente = el contenido completo debe ser igual.";
            case STARTS_WITH -> "Empieza con = revisa el inicio del contenido seleccionado.";
            case ENDS_WITH -> "Termina con = revisa el final del contenido seleccionado.";
            case USER_IS -> "Usuario es = compara directamente el nick detectado.";
            case USER_NOT -> "Usuario no es = excluye ese nick.";
            case CLAN_IS -> "Clan es = compara directamente el clan detectado.";
            case CLAN_NOT -> "Clan no es = excluye ese clan.";
            case CONTAINS_NUMBER -> "Contiene número = basta con que exista un número entero o decimal.";
        };
    }

    /**
     * Stores both the id and the current list index. A rule without an id is tracked by index
     * alone until selectedRule() can adopt one. A null rule clears the selection.
     */
    private void selectRule(ChatRule rule) {
        if (rule == null) {
            clearSelectedRule();
            return;
        }
        selectedRuleId = rule.id == null ? "" : rule.id;
        selectedRuleIndex = config.rules == null ? -1 : config.rules.indexOf(rule);
    }

    private void clearSelectedRule() {
        selectedRuleId = "";
        selectedRuleIndex = -1;
    }

    /**
     * Resolves the selection and re-syncs the other field as a side effect. A matching id wins and
     * updates the index. Otherwise an in-range index is used and its rule's id is adopted.
     * Example: id blank and index 2 on a three-rule list returns the third rule and stores its id.
     */
    private ChatRule selectedRule() {
        if (config.rules == null || config.rules.isEmpty()) return null;
        if (selectedRuleId != null && !selectedRuleId.isBlank()) {
            for (int i = 0; i < config.rules.size(); i++) {
                ChatRule rule = config.rules.get(i);
                if (rule != null && selectedRuleId.equals(rule.id)) {
                    selectedRuleIndex = i;
                    return rule;
                }
            }
        }
        if (selectedRuleIndex < 0 || selectedRuleIndex >= config.rules.size()) return null;
        ChatRule rule = config.rules.get(selectedRuleIndex);
        selectedRuleId = rule.id == null ? "" : rule.id;
        return rule;
    }

    /**
     * Draws the back button, the step title and the rule name, and returns 118, the y where step
     * content starts. Going back saves, then opens the list page that holds the selected rule.
     * Index 9 with 7 rows gives page 9/7 = 1. An index of -1 gives 0 by integer division, and
     * Math.max keeps it there. rowsPerPage(114) matches buildRuleList's startY.
     */
    private int buildRuleEditorHeader(ChatRule rule, String step) {
        int x = contentX(), w = contentWidth();
        method_37063(class_4185.method_46430(class_2561.method_43470("← Volver a reglas"), ignored -> {
            saveNow();
            rulesSub = RulesSub.LIST;
            listPage = Math.max(0, selectedRuleIndex / Math.max(1, rowsPerPage(114, false)));
            statusMessage = "";
            conditionDraft = null;
            actionEditingTab = null;
            rebuild();
        }).method_46434(x, CONTENT_TOP, 122, 20).method_46431());
        addLabel(step, x + w / 2, 84, 0xFFFFFF, true);
        addLabel("Editando: " + shorten(rule.name, 42), x + w / 2, 98, 0xB8B8B8, true);
        return 118;
    }

    private void buildCapture() {
        addSideButton("Mensajes", captureSub == CaptureSub.LIST, 0, () -> captureSub = CaptureSub.LIST);
        addSideButton("Detalle", captureSub == CaptureSub.DETAIL, 1, () -> captureSub = CaptureSub.DETAIL);
        if (captureSub == CaptureSub.LIST) buildCaptureList();
        else buildCaptureDetail();
    }

    /**
     * Shows up to 80 recent captures from the manager. Actualizar only rebuilds, which fetches the
     * list again. The text column is w minus 140 px, with a floor of 90.
     */
    private void buildCaptureList() {
        int x = contentX(), w = contentWidth();
        addLabel("Capturador de mensajes", x + w / 2, CONTENT_TOP, 0xFFFFFF, true);
        addLabel("Selecciona un mensaje real: verás qué detectó y podrás crear la regla sin copiarlo a mano.",
                x + w / 2, 70, 0xB8B8B8, true);
        method_37063(class_4185.method_46430(class_2561.method_43470("Actualizar"), ignored -> rebuild())
                .method_46434(x, 88, 86, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("¿Qué significa?"), ignored -> {
            section = Section.HELP;
            helpSub = HelpSub.FIELDS;
            rebuild();
        }).method_46434(x + 92, 88, 110, 20).method_46431());

        List<ChatTabManager.CapturedMessage> captures = manager.recentCapturedMessages(80);
        int startY = 115;
        int rows = rowsPerPage(startY, false);
        int maxPage = Math.max(0, (captures.size() - 1) / rows);
        listPage = Math.min(listPage, maxPage);
        int from = listPage * rows;
        int y = startY;
        int categoryW = 86;
        int viewW = 46;
        int textW = Math.max(90, w - categoryW - viewW - 8);
        for (int i = from; i < Math.min(captures.size(), from + rows); i++) {
            ChatTabManager.CapturedMessage captured = captures.get(i);
            class_4185 category = method_37063(class_4185.method_46430(class_2561.method_43470(shorten(captured.category(), 13)), ignored -> {})
                    .method_46434(x, y, categoryW, 20).method_46431());
            category.field_22763 = false;
            // Captured text is flattened to one line before shortening, so multi-line messages fit
            // in the button.
            class_4185 message = method_37063(class_4185.method_46430(class_2561.method_43470(shorten(singleLine(captured.message()), 62)), ignored -> {})
                    .method_46434(x + categoryW + 4, y, textW, 20).method_46431());
            message.field_22763 = false;
            method_37063(class_4185.method_46430(class_2561.method_43470("Ver"), ignored -> {
                // The CapturedMessage object itself is stored, and the view switches to DETAIL.
                selectedCapture = captured;
                captureSub = CaptureSub.DETAIL;
                statusMessage = "";
                rebuild();
            }).method_46434(x + categoryW + textW + 8, y, viewW, 20).method_46431());
            y += 23;
        }
        if (captures.isEmpty()) {
            addLabel("Aún no hay mensajes en el historial local. Cierra Config y espera uno.",
                    x + w / 2, startY + 20, 0xFFE080, true);
        }
        addPager(maxPage, x, w);
    }

    /**
     * Only non-blank user, clan, category and server type are listed, 14 px apart. The message,
     * raw line and suggestion blocks start below however many were found, so the layout shifts
     * with the data. When nothing is found, a single placeholder line takes one row.
     */
    private void buildCaptureDetail() {
        int x = contentX(), w = contentWidth();
        if (selectedCapture == null) {
            addLabel("Selecciona primero un mensaje en ‘Mensajes’.", x + w / 2, 86, 0xFFE080, true);
            return;
        }
        ChatTabManager.CapturedMessage c = selectedCapture;

        addLabel("Mensaje capturado", x + w / 2, CONTENT_TOP, 0xFFFFFF, true);
        addLabel("Categoría: " + c.category()
                + (c.serverType().isBlank() ? "" : " · Tipo: " + c.serverType()), x, 80, 0xD0D0D0, false);
        addLabel("Autor: " + dash(c.author()) + " · Delimitador: " + dash(c.delimiter()), x, 96, 0xD0D0D0, false);

        addLabel("El mod encontró", x, 120, 0xFFE080, false);
        int foundY = 136;
        int foundRows = 0;
        if (!c.user().isBlank()) {
            addLabel(VariableDisplay.foundLine("user", c.user()), x + 12, foundY, 0x80FF80, false);
            foundY += 14;
            foundRows++;
        }
        if (!c.clan().isBlank()) {
            addLabel(VariableDisplay.foundLine("clan", c.clan()), x + 12, foundY, 0x80FF80, false);
            foundY += 14;
            foundRows++;
        }
        if (!c.category().isBlank()) {
            addLabel(VariableDisplay.foundLine("categoria", c.category()), x + 12, foundY, 0xD0D0D0, false);
            foundY += 14;
            foundRows++;
        }
        if (!c.serverType().isBlank()) {
            addLabel(VariableDisplay.foundLine("tipo_servidor", c.serverType()), x + 12, foundY, 0xD0D0D0, false);
            foundY += 14;
            foundRows++;
        }
        if (foundRows == 0) {
            addLabel("No detectó datos variables en este mensaje.", x + 12, foundY, 0xAFAFAF, false);
            foundY += 14;
        }

        int messageTitleY = foundY + 8;
        addLabel("Mensaje interpretado:", x, messageTitleY, 0xFFFFFF, false);
        addLabel(shorten(singleLine(c.message()), 105), x, messageTitleY + 16, 0xD0D0D0, false);
        addLabel("Línea completa:", x, messageTitleY + 38, 0xFFFFFF, false);
        addLabel(shorten(singleLine(c.raw()), 105), x, messageTitleY + 54, 0xAFAFAF, false);

        // The same suggestion logic feeds this preview and createRuleFromCapture, so the shown
        // text is exactly the condition that gets created.
        CaptureSuggestion captureSuggestion = suggestedCapture(c);
        int suggestionY = messageTitleY + 80;
        addLabel("Regla sugerida: " + captureSuggestion.description()
                + " ‘" + shorten(captureSuggestion.value(), 58) + "’", x, suggestionY, 0xFFE080, false);
        addLabel("Si detecta un nick dentro del mensaje lo convierte automáticamente en {user}.", x, suggestionY + 16, 0xB8B8B8, false);
        addLabel("Las variables son huecos: {user}, {rango}, {pokemon}, {bioma}…", x, suggestionY + 30, 0xB8B8B8, false);
        addLabel("Luego eliges por pestaña: Ocultar, Reemplazar, Mostrar original o No modificar.", x, suggestionY + 44, 0xB8B8B8, false);

        // The active tab is read at build time for the caption and status. createRuleFromCapture
        // reads manager.activeTab() again when clicked.
        ChatTab currentTab = manager.activeTab();
        int buttonsY = suggestionY + 70;
        // Both buttons create the rule, select it, save at once and jump to RULES/ACTIONS, so the
        // per-tab behaviour can be set next.
        method_37063(class_4185.method_46430(class_2561.method_43470("Crear regla"), ignored -> {
            ChatRule rule = createRuleFromCapture(c, false);
            selectRule(rule);
            section = Section.RULES;
            rulesSub = RulesSub.ACTIONS;
            dirty = true;
            saveNow();
            statusMessage = "Regla creada desde el mensaje capturado.";
            rebuild();
        }).method_46434(x, buttonsY, 104, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Ocultar en " + currentTab.label()), ignored -> {
            ChatRule rule = createRuleFromCapture(c, true);
            selectRule(rule);
            section = Section.RULES;
            rulesSub = RulesSub.ACTIONS;
            dirty = true;
            saveNow();
            statusMessage = "Creada: ocultar en " + currentTab.label() + ". Puedes configurar otras pestañas.";
            rebuild();
        }).method_46434(x + 110, buttonsY, 156, 20).method_46431());
    }

    /**
     * Creates the rule through config.addRule and names it from up to 46 characters of the
     * flattened message. It gets one FIRST condition on MESSAGE built from the suggestion. With
     * hideCurrentTab, the active tab's action mode becomes HIDE and all other tabs keep their
     * mode.
     */
    private ChatRule createRuleFromCapture(ChatTabManager.CapturedMessage captured, boolean hideCurrentTab) {
        ChatRule rule = config.addRule();
        rule.name = "Captura · " + shorten(singleLine(captured.message()), 46);
        CaptureSuggestion suggestion = suggestedCapture(captured);
        rule.conditions.add(new RuleCondition(RuleJoin.FIRST, RuleTarget.MESSAGE, suggestion.type(), suggestion.value()));
        if (hideCurrentTab) rule.action(manager.activeTab()).mode = RuleActionMode.HIDE;
        return rule;
    }

    /**
     * Picks one of three cases in order. If CaptureVariableDetector changes the message, the
     * result is a PATTERN using that output. Else, if the message spans lines, it is CONTAINS on
     * the first non-blank line. Otherwise it is EXACT on the trimmed message. Example: "hola\n
     * mundo" with no user gives CONTAINS "hola".
     */
    private static CaptureSuggestion suggestedCapture(ChatTabManager.CapturedMessage captured) {
        String message = captured == null || captured.message() == null ? "" : captured.message();
        String user = captured == null ? "" : captured.user();
        String withUserVariable = CaptureVariableDetector.replaceUserWithVariable(message, user);
        if (!withUserVariable.equals(message)) {
            return new CaptureSuggestion(RuleConditionType.PATTERN, withUserVariable, "Mensaje coincide patrón");
        }
        if (containsLineBreak(message)) {
            String first = firstNonBlankLine(message);
            return new CaptureSuggestion(RuleConditionType.CONTAINS, first, "Mensaje contiene");
        }
        return new CaptureSuggestion(RuleConditionType.EXACT, message.trim(), "Mensaje es exactamente");
    }

    /**
     * Splits on any line break (\R) and returns the first trimmed line that is not blank. If all
     * lines are blank, the trimmed whole message is returned, which is then empty.
     */
    private static String firstNonBlankLine(String message) {
        if (message == null) return "";
        for (String line : message.split("\\R")) {
            String trimmed = line.trim();
            if (!trimmed.isBlank()) return trimmed;
        }
        return message.trim();
    }

    /**
     * type and value become the created condition; description only labels the suggestion on
     * screen.
     */
    private record CaptureSuggestion(RuleConditionType type, String value, String description) {}


    private static boolean containsLineBreak(String value) {
        // Checks for a bare \r as well as \n, so old Mac-style breaks also take the CONTAINS path.
        return value != null && (value.contains("\n") || value.contains("\r"));
    }

    private static String singleLine(String value) {
        // Newlines become spaces and runs of whitespace collapse to one. "a\n\n  b" becomes "a b".
        // null becomes "".
        return value == null ? "" : value.replace('\n', ' ').replace('\r', ' ').replaceAll("\\s+", " ").trim();
    }

    private static String dash(String value) {
        // Blank or null values show as an em dash, so the detail line never has an empty slot.
        return value == null || value.isBlank() ? "—" : value;
    }

    /**
     * Uses the full width with five fixed rows. Each definition holds the config key, the caption
     * and the default template. commandSetting(key) supplies the stored setting. The template
     * field shows the default when the stored template is null. Each change writes the template
     * and sets dirty without saving; that happens on the next navigation, Guardar or close.
     */
    private void buildCommands() {
        int x = 12;
        int w = this.field_22789 - 24;
        addLabel("Comandos generales del servidor", this.field_22789 / 2, CONTENT_TOP, 0xFFFFFF, true);
        addLabel("Activa solo los comandos que existan. {user} se reemplaza por el nick detectado.",
                this.field_22789 / 2, 70, 0xB8B8B8, true);
        addLabel("Al hacer clic en un nick, el mod usa siempre el comando “Mensaje privado”.",
                this.field_22789 / 2, 83, 0xB8B8B8, true);
        String[][] definitions = {
                {"message", "Mensaje privado", "/msg {user} "},
                {"tp_request", "Solicitar TP", "/tpa {user}"},
                {"tp_accept", "Aceptar TP", "/tpaccept"},
                {"tp_deny", "Rechazar TP", "/tpdeny {user}"},
                {"reply", "Responder", "/r {texto}"}
        };
        int y = 108, labelW = 120, stateW = 78;
        // The field takes what remains after the 120 px caption, the 78 px toggle and 12 px of
        // gaps, at least 120.
        int fieldW = Math.max(120, w - labelW - stateW - 12);
        for (String[] definition : definitions) {
            String key = definition[0];
            CommandSetting setting = config.commandSetting(key);
            class_4185 label = method_37063(class_4185.method_46430(class_2561.method_43470(definition[1]), ignored -> {})
                    .method_46434(x, y, labelW, 20).method_46431());
            label.field_22763 = false;
            method_37063(class_4185.method_46430(class_2561.method_43470(setting.enabled ? "Existe" : "No existe"), ignored -> {
                setting.enabled = !setting.enabled;
                changedAndRebuild();
            }).method_46434(x + labelW + 4, y, stateW, 20).method_46431());
            class_342 field = createTextField(x + labelW + stateW + 8, y, fieldW, definition[2]);
            field.method_1880(128);
            field.method_1852(setting.template == null ? definition[2] : setting.template);
            field.method_1863(value -> { setting.template = value; dirty = true; });
            method_37063(field);
            y += 29;
        }
        addLabel("Ejemplos válidos: /msg {user}  |  /tpask {user}  |  /tpaccept {user}",
                this.field_22789 / 2, y + 7, 0xD0D0D0, true);
    }

    private void buildClan() {
        addSideButton("Configuración", clanSub == ClanSub.CONFIG, 0, () -> clanSub = ClanSub.CONFIG);
        addSideButton("Formatos", clanSub == ClanSub.FORMATS, 1, () -> clanSub = ClanSub.FORMATS);
        addSideButton("Miembros", clanSub == ClanSub.MEMBERS, 2, () -> clanSub = ClanSub.MEMBERS);
        // FORMATS reuses the generic entry editor on config.clanMessageFormats with a
        // 256-character limit.
        switch (clanSub) {
            case CONFIG -> buildClanConfig();
            case FORMATS -> buildEntryList("Formatos de mensajes de Clan",
                    "Sirven cuando el servidor identifica el chat de clan por un formato especial.",
                    ChatTabsConfig.ENTRY_CLAN_FORMATS, config.clanMessageFormats, "Nuevo formato de clan", false, 256);
            case MEMBERS -> buildClanMembers();
        }
    }

    /**
     * Fields and toggles edit config.clanName and config.autoRememberClanMembers directly. The
     * folder button reports success or failure only through the status line.
     */
    private void buildClanConfig() {
        int x = contentX(), w = contentWidth();
        addLabel("Detección automática del Clan", x + w / 2, CONTENT_TOP, 0xFFFFFF, true);
        addLabel("Método 1: busca el nombre exacto del clan en la cabecera del jugador.", x + w / 2, 70, 0xB8B8B8, true);
        addLabel("Método 2: usa los formatos definidos en la subpestaña “Formatos”.", x + w / 2, 83, 0xB8B8B8, true);

        addLabel("Nombre de mi clan", x, 108, 0xD0D0D0, false);
        addTextFieldAt(x, 121, Math.min(340, w), config.clanName, 64, value -> config.clanName = value);
        addOptionRow("Guardar miembros detectados", config.autoRememberClanMembers ? "Sí" : "No", 155,
                () -> config.autoRememberClanMembers = !config.autoRememberClanMembers);
        addLabel("Los detectados se guardan localmente. No confirma que aún pertenezcan al clan.",
                x + w / 2, 189, 0xFFE080, true);
        method_37063(class_4185.method_46430(class_2561.method_43470("Abrir carpeta de configuración"), ignored -> {
            statusMessage = manager.openConfigFolder() ? "Carpeta abierta." : "No fue posible abrir la carpeta automáticamente.";
            rebuild();
        }).method_46434(x, 212, 190, 20).method_46431());
        addLabel("Archivos: config.json, reglas.json y clan-miembros.json", x, 237, 0xB8B8B8, false);
    }

    /**
     * Manual adds use the same nick rule as mutes: 1 to 16 letters, digits or underscores. Members
     * come from the manager and are paginated from y 116.
     */
    private void buildClanMembers() {
        int x = contentX(), w = contentWidth();
        addLabel("Miembros detectados o añadidos manualmente", x + w / 2, CONTENT_TOP, 0xFFFFFF, true);
        addLabel("Puedes desactivar o borrar falsos positivos y jugadores que ya no pertenezcan al clan.", x + w / 2, 69, 0xB8B8B8, true);
        int inputY = 88, addW = 88;
        class_342 field = createTextField(x, inputY, Math.max(80, w - addW - 4), "Nick manual");
        field.method_1880(16);
        method_37063(field);
        method_37063(class_4185.method_46430(class_2561.method_43470("Añadir"), ignored -> {
            String nick = field.method_1882().trim();
            if (!nick.matches("[A-Za-z0-9_]{1,16}")) { statusMessage = "Nick inválido."; rebuild(); return; }
            manager.addManualClanMember(nick, field_22787);
            statusMessage = "Miembro guardado: " + nick;
            rebuild();
        }).method_46434(x + Math.max(80, w - addW - 4) + 4, inputY, addW, 20).method_46431());

        List<ClanMember> members = manager.clanMembers();
        int startY = 116, rows = rowsPerPage(startY, false);
        int maxPage = Math.max(0, (members.size() - 1) / rows);
        listPage = Math.min(listPage, maxPage);
        int from = listPage * rows;
        int y = startY;
        int sourceW = 78, stateW = 66, delW = 48;
        int nameW = Math.max(90, w - sourceW - stateW - delW - 12);
        // Last-seen times are formatted in the default time zone. A lastSeenEpochMs of 0 or less
        // shows "-".
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM HH:mm");
        for (int i = from; i < Math.min(members.size(), from + rows); i++) {
            ClanMember member = members.get(i);
            String lastSeen = member.lastSeenEpochMs > 0 ? dateFormat.format(new Date(member.lastSeenEpochMs)) : "-";
            class_4185 name = method_37063(class_4185.method_46430(class_2561.method_43470(shorten(member.username + " · " + lastSeen, 28)), ignored -> {})
                    .method_46434(x, y, nameW, 20).method_46431());
            name.field_22763 = false;
            // A source equal to MANUAL, in any letter case, reads Manual; every other source reads
            // Auto.
            class_4185 source = method_37063(class_4185.method_46430(class_2561.method_43470(member.source.equalsIgnoreCase("MANUAL") ? "Manual" : "Auto"), ignored -> {})
                    .method_46434(x + nameW + 4, y, sourceW, 20).method_46431());
            source.field_22763 = false;
            method_37063(class_4185.method_46430(class_2561.method_43470(member.active ? "Activo" : "Inactivo"), ignored -> {
                // Activation and removal go through the manager, which receives field_22787. The
                // row reads the new state on rebuild.
                manager.setClanMemberActive(member.username, !member.active, field_22787);
                rebuild();
            }).method_46434(x + nameW + sourceW + 8, y, stateW, 20).method_46431());
            method_37063(class_4185.method_46430(class_2561.method_43470("Borrar"), ignored -> {
                manager.removeClanMember(member.username, field_22787);
                statusMessage = "Miembro eliminado: " + member.username;
                rebuild();
            }).method_46434(x + nameW + sourceW + stateW + 12, y, delW, 20).method_46431());
            y += 23;
        }
        addPager(maxPage, x, w);
    }

    private void buildHelp() {
        addSideButton("Inicio", helpSub == HelpSub.START, 0, () -> helpSub = HelpSub.START);
        addSideButton("Campos", helpSub == HelpSub.FIELDS, 1, () -> helpSub = HelpSub.FIELDS);
        addSideButton("Variables", helpSub == HelpSub.VARIABLES, 2, () -> helpSub = HelpSub.VARIABLES);
        addSideButton("Prioridad", helpSub == HelpSub.PRIORITY, 3, () -> helpSub = HelpSub.PRIORITY);
        addSideButton("Y / O / NO", helpSub == HelpSub.CONDITIONS, 4, () -> helpSub = HelpSub.CONDITIONS);

        switch (helpSub) {
            case START -> helpStart();
            case FIELDS -> helpFields();
            case VARIABLES -> helpVariables();
            case PRIORITY -> helpPriority();
            case CONDITIONS -> helpConditions();
        }
    }

    /**
     * Help pages stack lines by feeding each addHelpLine result into the next call, 15 px apart.
     * Extra gaps are added to y between blocks, and the last call's return is dropped.
     */
    private void helpStart() {
        int x = contentX();
        int y = CONTENT_TOP;
        addHelpTitle("Guía rápida de D3purador Chat", x, y);
        y += 22;
        y = addHelpLine("1. Las tres pestañas base siguen siendo General, Comercio y Tranquilo.", x, y);
        y = addHelpLine("2. Reglas reconoce mensajes y decide qué hacer en cada pestaña por separado.", x, y);
        y = addHelpLine("3. Una regla puede mostrar el original, reemplazarlo, ocultarlo o no modificarlo.", x, y);
        y = addHelpLine("4. Filtrado se alimenta principalmente con reglas creadas por ti.", x, y);
        y = addHelpLine("5. Capturador muestra cómo fue interpretado un mensaje real y crea reglas desde él.", x, y);
        y = addHelpLine("6. Grupo usa nicks manuales; Clan puede detectarlos automáticamente.", x, y);
        y += 8;
        y = addHelpLine("Ejemplo: patrón “{user} te ha enviado una solicitud de tp” y reemplazo “TP {user}”.", x, y);
        y = addHelpLine("Puedes probar cada regla y ver ‘El mod encontró’ antes de esperar el mensaje real.", x, y);
        addHelpLine("En Acciones puedes aplicar color, negrita y mayúsculas por pestaña.", x, y);
    }

    private void helpFields() {
        int x = contentX();
        int y = CONTENT_TOP;
        addHelpTitle("Qué significa cada campo", x, y);
        y += 20;
        y = addHelpLine("Buscar en / Objetivo = qué parte del chat se analiza.", x, y);
        y = addHelpLine("Mensaje = texto limpio después del autor o del nombre del servidor.", x + 12, y);
        y = addHelpLine("Línea completa = todo lo recibido, incluyendo prefijo y separador.", x + 12, y);
        y = addHelpLine("Autor = texto situado antes del separador; puede ser DIOSESMON o un jugador.", x + 12, y);
        y = addHelpLine("Usuario = nick detectado cuando existe un jugador identificable.", x + 12, y);
        y = addHelpLine("Clan = clan detectado por los formatos configurados.", x + 12, y);
        y = addHelpLine("Categoría = clasificación general: Servidor, Privado, Comercio o General.", x + 12, y);
        y = addHelpLine("Tipo de servidor = subtipo: Conexión, Teletransporte, Comando aceptado, AutoAcceso u Otro.", x + 12, y);
        y += 6;
        y = addHelpLine("Comparación = cómo debe cumplirse el objetivo.", x, y);
        y = addHelpLine("Contiene busca un fragmento; Es exactamente exige igualdad completa.", x + 12, y);
        y = addHelpLine("Empieza/Termina con revisan solo los extremos.", x + 12, y);
        y = addHelpLine("Coincide patrón exige que todo encaje y permite variables como {user}.", x + 12, y);
        y += 6;
        y = addHelpLine("Ejemplo para ingresos:", x, y);
        y = addHelpLine("Buscar en: Mensaje · Comparación: Coincide patrón", x + 12, y);
        addHelpLine("Patrón: El usuario {user} ha entrado por primera vez al servidor.", x + 12, y);
    }

    private void helpVariables() {
        int x = contentX();
        int y = CONTENT_TOP;
        addHelpTitle("Variables: partes del mensaje que pueden cambiar", x, y);
        y += 20;
        y = addHelpLine("Piensa en {variable} como un espacio que el mod rellena con lo que encuentre.", x, y);
        y += 4;
        y = addHelpLine("Mensaje recibido:", x, y);
        y = addHelpLine("Aventurero42 ha comprado el rango Oro | ¡Felicidades!", x + 12, y);
        y = addHelpLine("Tu patrón:", x, y);
        y = addHelpLine("{user} ha comprado el rango {rango} | ¡Felicidades!", x + 12, y);
        y += 3;
        y = addHelpLine("El mod encontró", x, y);
        y = addHelpLine("Jugador → Aventurero42  ({user})", x + 12, y);
        y = addHelpLine("Rango → Oro  ({rango})", x + 12, y);

        y += 6;
        y = addHelpLine("Puedes crear tus propias variables", x, y);
        y = addHelpLine("Escribe un nombre fácil entre { } y úsalo donde el texto cambie.", x + 12, y);
        y = addHelpLine("Ejemplo: ¡{pokemon} ha aparecido en {bioma}!", x + 12, y);
        y = addHelpLine("El mod podría encontrar: Pokemon → Mewtwo · Bioma → Llanuras", x + 12, y);

        y += 6;
        y = addHelpLine("Variables especiales que ya saben qué buscar", x, y);
        y = addHelpLine("{user} jugador · {numero} número · {entero} entero · {decimal} decimal", x + 12, y);
        y = addHelpLine("{palabra} una palabra · {comando} texto que empieza con /", x + 12, y);
        y = addHelpLine("{mensaje} mensaje completo · {texto} texto · {cualquiera} incluso texto vacío", x + 12, y);

        y += 6;
        y = addHelpLine("También existen {clan}, {rango}, {servidor}, {delimitador},", x, y);
        y = addHelpLine("{categoria} y {tipo_servidor} cuando el mod ya pudo detectarlos.", x + 12, y);

        y += 6;
        y = addHelpLine("¿No está lo que necesitas? Invéntala: {premio}, {objeto}, {pokemon_legendario}…", x, y);
        y = addHelpLine("Usa letras y _; evita espacios dentro de { }. Para jugadores usa siempre {user}.", x, y);
    }

    private void helpPriority() {
        int x = contentX();
        int y = CONTENT_TOP;
        addHelpTitle("Cómo funciona la prioridad", x, y);
        y += 22;
        y = addHelpLine("Las reglas se revisan desde la número 1 hacia abajo.", x, y);
        y = addHelpLine("Si dos reglas quieren actuar en la misma pestaña, gana la primera que ya haya definido una acción.", x, y);
        y = addHelpLine("Los botones ↑ y ↓ cambian el orden y, por lo tanto, la prioridad.", x, y);

        y += 6;
        y = addHelpLine("“Detener reglas inferiores”: al coincidir, no se revisa ninguna regla posterior.", x, y);
        y = addHelpLine("“Seguir revisando”: permite que reglas posteriores actúen en otras pestañas todavía libres.", x, y);

        y += 6;
        y = addHelpLine("Las reglas BASE reemplazan la antigua lógica oculta y están al final de la lista.", x, y);
        y = addHelpLine("Puedes editarlas, desactivarlas o borrarlas. Una regla nueva tuya se crea arriba.", x, y);
        addHelpLine("Consejo: coloca arriba las reglas específicas y abajo las reglas más generales.", x, y);
    }

    private void helpConditions() {
        int x = contentX();
        int y = CONTENT_TOP;
        addHelpTitle("Y, O, Y NO y O NO", x, y);
        y += 22;
        y = addHelpLine("Y: ambas condiciones deben cumplirse.", x, y);
        y = addHelpLine("O: basta con que se cumpla una de las dos.", x, y);
        y = addHelpLine("Y NO: lo anterior debe cumplirse y esta condición NO debe cumplirse.", x, y);
        y = addHelpLine("O NO: también acepta el mensaje cuando esta condición NO se cumple.", x, y);

        y += 8;
        y = addHelpLine("Ejemplo de Filtrado:", x, y);
        y = addHelpLine("1. Contiene “vendo”", x + 12, y);
        y = addHelpLine("2. Y Contiene “Pikachu”", x + 12, y);
        y = addHelpLine("3. Y NO Contiene “Shiny”", x + 12, y);

        y += 5;
        addHelpLine("Después solo cambias “Pikachu” por otro Pokémon y conservas toda la regla.", x, y);
    }

    private void addHelpTitle(String text, int x, int y) {
        addLabel(text, x, y, 0xFFFFFF, false);
    }

    /**
     * Adds a gray left-aligned label and returns the y of the next line, 15 px lower.
     */
    private int addHelpLine(String text, int x, int y) {
        addLabel(text, x, y, 0xD0D0D0, false);
        return y + 15;
    }

    /**
     * Generic editor for a string list stored under a config group. Editing is on only when
     * editingGroup is this group and editingOriginal is set; the button then reads Guardar and a
     * Cancelar appears. The input starts from the stored draft, falling back to editingOriginal
     * while editing. Adds and updates are trimmed, rejected when empty, and checked against the
     * nick pattern when nickOnly is set.
     */
    private void buildEntryList(String title, String hint, String group, List<String> entries,
                                String inputLabel, boolean nickOnly, int maxLength) {
        int x = contentX(), w = contentWidth();
        addLabel(title, x + w / 2, CONTENT_TOP, 0xFFFFFF, true);
        addLabel(hint, x + w / 2, 69, 0xB8B8B8, true);
        boolean editing = group.equals(editingGroup) && !editingOriginal.isBlank();
        addLabel(editing ? "Editando: " + shorten(editingOriginal, 40) : inputLabel, x, 87, editing ? 0xFFE080 : 0xD0D0D0, false);
        // While editing, two buttons of 88 and 58 px with 8 px of gaps follow the field. While
        // adding, one 62 px button with 4 px. For w 400 the field is 400-62-4 = 334 px when adding
        // and 400-88-58-8 = 246 px when editing.
        int editorY = 100, cancelWidth = editing ? 58 : 0, actionWidth = editing ? 88 : 62;
        int fieldWidth = Math.max(70, w - actionWidth - cancelWidth - (editing ? 8 : 4));
        class_342 field = createTextField(x, editorY, fieldWidth, inputLabel);
        field.method_1880(maxLength);
        String initial = entryDrafts.getOrDefault(group, editing ? editingOriginal : "");
        field.method_1852(initial);
        field.method_1863(value -> entryDrafts.put(group, value));
        method_37063(field);
        method_37063(class_4185.method_46430(class_2561.method_43470(editing ? "Guardar" : "Añadir"), ignored -> {
            String input = field.method_1882().trim();
            if (input.isEmpty()) { statusMessage = "Escribe un valor antes de continuar."; rebuild(); return; }
            if (nickOnly && !input.matches("[A-Za-z0-9_]{1,16}")) { statusMessage = "Nick inválido: letras, números o guion bajo."; rebuild(); return; }
            if (editing) {
                // A false result keeps the editor open with the typed text and reports that the
                // value already exists or is not valid.
                if (!config.updateEntry(group, entries, editingOriginal, input, nickOnly)) {
                    statusMessage = "No se pudo guardar: el valor ya existe o no es válido."; rebuild(); return;
                }
                clearEntryEditor(); statusMessage = "Elemento actualizado.";
            } else {
                // A false result from addEntry is reported as an existing value that has been
                // enabled again. The draft is emptied only on this add path.
                boolean added = config.addEntry(group, entries, input, nickOnly);
                statusMessage = added ? "Elemento añadido." : "Ya existía y quedó activado.";
                entryDrafts.put(group, "");
            }
            changedAndRebuild();
        }).method_46434(x + fieldWidth + 4, editorY, actionWidth, 20).method_46431());
        if (editing) method_37063(class_4185.method_46430(class_2561.method_43470("Cancelar"), ignored -> { clearEntryEditor(); rebuild(); })
                .method_46434(x + fieldWidth + actionWidth + 8, editorY, cancelWidth, 20).method_46431());

        int startY = 130, rows = rowsPerPage(startY, false);
        int maxPage = Math.max(0, (entries.size() - 1) / rows);
        listPage = Math.min(listPage, maxPage);
        int from = listPage * rows, editW = 48, stateW = 72, delW = 54;
        int valueW = Math.max(58, w - editW - stateW - delW - 12), y = startY;
        for (int i = from; i < Math.min(entries.size(), from + rows); i++) {
            String entry = entries.get(i);
            class_4185 value = method_37063(class_4185.method_46430(class_2561.method_43470(shorten(entry, 42)), ignored -> {})
                    .method_46434(x, y, valueW, 20).method_46431());
            value.field_22763 = false;
            // Editar enters edit mode for this group and seeds the draft with the entry, so the
            // field shows it after the rebuild.
            method_37063(class_4185.method_46430(class_2561.method_43470("Editar"), ignored -> { editingGroup = group; editingOriginal = entry; entryDrafts.put(group, entry); rebuild(); })
                    .method_46434(x + valueW + 4, y, editW, 20).method_46431());
            boolean enabled = config.isEntryEnabled(group, entry);
            method_37063(class_4185.method_46430(class_2561.method_43470(enabled ? "Activado" : "Desactivado"), ignored -> {
                config.setEntryEnabled(group, entry, !enabled); changedAndRebuild();
            }).method_46434(x + valueW + editW + 8, y, stateW, 20).method_46431());
            method_37063(class_4185.method_46430(class_2561.method_43470("Eliminar"), ignored -> {
                config.removeEntry(group, entries, entry);
                // When the deleted entry is the one being edited (compared ignoring case), the
                // editor is closed so it does not keep updating a value that is gone.
                if (group.equals(editingGroup) && entry.equalsIgnoreCase(editingOriginal)) clearEntryEditor();
                statusMessage = "Elemento eliminado."; changedAndRebuild();
            }).method_46434(x + valueW + editW + stateW + 12, y, delW, 20).method_46431());
            y += 23;
        }
        addPager(maxPage, x, w);
    }

    /**
     * Empties the draft of the group being edited, then leaves edit mode. The draft must be
     * cleared while editingGroup still names the group.
     */
    private void clearEntryEditor() {
        if (!editingGroup.isBlank()) entryDrafts.put(editingGroup, "");
        editingGroup = ""; editingOriginal = "";
    }

    /**
     * Draws a title, one addOptionRow at y 92 and an explanation at y 128.
     */
    private void buildOptionToggle(String title, String value, Runnable toggle, String explanation) {
        int x = contentX(), w = contentWidth();
        addLabel(title, x + w / 2, CONTENT_TOP, 0xFFFFFF, true);
        addOptionRow(title, value, 92, toggle);
        addLabel(explanation, x + w / 2, 128, 0xB8B8B8, true);
    }

    /**
     * The row is at most 430 px wide and centered. The label takes rowWidth-190 but at least 120.
     * With w 500: rowWidth 430, label 240, value button 430-240-6 = 184. A click runs the toggle,
     * then marks dirty, saves and rebuilds.
     */
    private void addOptionRow(String label, String value, int y, Runnable toggle) {
        int x = contentX(), w = contentWidth();
        int rowWidth = Math.min(430, w - 8);
        int leftWidth = Math.max(120, rowWidth - 190);
        int rowX = x + (w - rowWidth) / 2;
        class_4185 name = method_37063(class_4185.method_46430(class_2561.method_43470(label), ignored -> {})
                .method_46434(rowX, y, leftWidth, 20).method_46431());
        name.field_22763 = false;
        method_37063(class_4185.method_46430(class_2561.method_43470(value), ignored -> { toggle.run(); changedAndRebuild(); })
                .method_46434(rowX + leftWidth + 6, y, rowWidth - leftWidth - 6, 20).method_46431());
    }

    /**
     * Buttons stack 23 px apart from y 56, so index 5 sits at y 171. A click saves first, runs the
     * selector, then resets page, status and every editor. The selected button is inactive.
     */
    private void addSideButton(String text, boolean selected, int index, Runnable select) {
        int y = CONTENT_TOP + index * 23;
        class_4185 button = method_37063(class_4185.method_46430(class_2561.method_43470(text), ignored -> {
            saveNow(); select.run(); listPage = 0; statusMessage = ""; clearEntryEditor();
            conditionDraft = null; actionEditingTab = null; rebuild(); }).method_46434(SIDE_X, y, SIDE_WIDTH, 20).method_46431());
        button.field_22763 = !selected;
    }

    /**
     * Outside COMMANDS, content starts at x 108 and spans width-116. At width 854 that is 738 px.
     * The width never drops below 160, even when the screen is narrower.
     */
    private int contentX() { return section == Section.COMMANDS ? 12 : SIDE_X + SIDE_WIDTH + CONTENT_GAP; }
    private int contentWidth() { return section == Section.COMMANDS ? Math.max(160, this.field_22789 - 24) : Math.max(160, this.field_22789 - contentX() - SIDE_X); }

    /**
     * Rows of 23 px between startY and a bottom reserve (78 px, above the pager, or 94 with input),
     * at least 1. For example, a height of 360 with startY 114 gives (360-78-114)/23 = 7 rows.
     */
    private int rowsPerPage(int startY, boolean reserveInput) {
        int bottomReserve = reserveInput ? 94 : 78;
        return Math.max(1, (this.field_22790 - bottomReserve - startY) / 23);
    }

    /**
     * No pager when everything fits on one page. It sits at height-78, inside the bottom reserve
     * that rowsPerPage leaves free. Both arrows clamp listPage to 0..maxPage, so repeated clicks
     * at either end change nothing.
     */
    private void addPager(int maxPage, int x, int w) {
        if (maxPage <= 0) return;
        int y = this.field_22790 - 78;
        method_37063(class_4185.method_46430(class_2561.method_43470("<"), ignored -> { listPage = Math.max(0, listPage - 1); rebuild(); })
                .method_46434(x + w / 2 - 70, y, 28, 20).method_46431());
        addLabel("Página " + (listPage + 1) + "/" + (maxPage + 1), x + w / 2, y + 6, 0xD0D0D0, true);
        method_37063(class_4185.method_46430(class_2561.method_43470(">"), ignored -> { listPage = Math.min(maxPage, listPage + 1); rebuild(); })
                .method_46434(x + w / 2 + 42, y, 28, 20).method_46431());
    }

    /**
     * Text fields built here report every change to the listener and then set dirty, without
     * saving. Pending text is written on the next saveNow.
     */
    private void addTextFieldAt(int x, int y, int fieldWidth, String value, int maxLength, Consumer<String> listener) {
        class_342 field = createTextField(x, y, fieldWidth, "Campo de configuración");
        field.method_1880(maxLength); field.method_1852(value == null ? "" : value);
        field.method_1863(text -> { listener.accept(text); dirty = true; }); method_37063(field);
    }

    /**
     * All fields share a height of 20 and the screen's text renderer. The label is the widget's
     * message.
     */
    private class_342 createTextField(int x, int y, int fieldWidth, String label) {
        return new class_342(field_22793, x, y, fieldWidth, 20, class_2561.method_43470(label));
    }

    /**
     * A null text becomes empty so render never draws null.
     */
    private void addLabel(String text, int x, int y, int color, boolean centered) { labels.add(new Label(text == null ? "" : text, x, y, color, centered)); }
    /**
     * Keeps max-1 characters plus an ellipsis, so the result is exactly max characters:
     * shorten("abcdef", 4) gives "abc…". Math.max keeps at least one character when max is 1 or
     * less. null becomes "".
     */
    private static String shorten(String value, int max) { if (value == null) return ""; if (value.length() <= max) return value; return value.substring(0, Math.max(1, max - 1)) + "…"; }

    /**
     * Used after every direct config edit: mark, save at once, redraw.
     */
    private void changedAndRebuild() { dirty = true; saveNow(); rebuild(); }
    /**
     * Clears all widgets and rebuilds from the current fields. Any text held only in widgets
     * without a draft, such as the nick inputs, is lost.
     */
    private void rebuild() { method_37067(); method_25426(); }
    /**
     * Passes field_22787 to the manager only when something changed, then clears the flag so later
     * calls do nothing.
     */
    private void saveNow() { if (!dirty) return; manager.onConfigChanged(field_22787); dirty = false; }

    /**
     * Saves before returning to the parent screen. The switch happens only when field_22787 is not
     * null.
     */
    @Override public void method_25419() { saveNow(); if (field_22787 != null) field_22787.method_1507(parent); }
    /**
     * Saves again as the screen goes away. Because saveNow clears dirty, closing through
     * method_25419 and then this call writes only once.
     */
    @Override public void method_25432() { saveNow(); }
    @Override public boolean method_25421() { return false; }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // The base render draws the background, then the widgets; labels are drawn on top.
        super.method_25394(context, mouseX, mouseY, delta);
        // The title is drawn centered at y 10, above the navigation row at y 28. The labels are
        // drawn after it in the order they were added.
        context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 10, 0xFFFFFF);
        for (Label label : labels) {
            if (label.centered()) context.method_27534(this.field_22793, class_2561.method_43470(label.text()), label.x(), label.y(), label.color());
            else context.method_27535(this.field_22793, class_2561.method_43470(label.text()), label.x(), label.y(), label.color());
        }
    }
}
