/*
 * Runs the Reglas section through Game's runner on one game started in @BeforeAll, with
 * @BeforeEach opening the rule list before each test. reglas.json carries over between tests, so
 * each test deletes the rules it made before it ends. The saved and names helpers read that file
 * back, so every step is checked against what was written. The portable-file tests use the folder
 * named by ChatTabsConfig.portableRulesFolder.
 */
package cl.norsano.dioschat;

import static cl.norsano.dioschat.Game.run;
import static cl.norsano.dioschat.Game.screenText;
import static cl.norsano.dioschat.Game.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Reglas section: the rule list and editor, and the portable rule files. */
class RuleEditorTest {
    @BeforeAll
    static void start(@TempDir Path gameDir) throws Exception {
        Game.start(gameDir);
    }

    @BeforeEach
    void openRules() throws Exception {
        // Reopens the config at Reglas so each test starts on the list screen.
        run("open", "press ⚙ Config", "press Reglas");
    }

    @Test
    void rulesAreCreatedOrderedEnabledDuplicatedAndDeletedFromTheList() throws Exception {
        run("press + Nueva regla", "type 1 Primera", "press Lista", "press + Nueva regla", "type 1 Segunda", "press Lista");
        // New rules go to the top, so Segunda, made last, comes first, and widget("↑").field_22763
        // is false for the top rule.
        assertEquals(List.of("Segunda", "Primera"), names());
        assertFalse(widget("↑").field_22763);

        run("press ↓");
        assertEquals(List.of("Primera", "Segunda"), names());
        // "Activa 2" toggles the second listed rule, so the entry at index 1 is saved disabled.
        run("press Activa 2");
        assertFalse(saved()[1].enabled);

        // The duplicate lands next to its original and gets a different id.
        run("press Editar", "press Duplicar regla");
        ChatRule[] rules = saved();
        assertEquals(List.of("Primera", "Primera", "Segunda"), names());
        assertNotEquals(rules[0].id, rules[1].id);

        // Each Borrar removes the first listed rule, so three presses empty the file.
        run("press Lista", "press Borrar", "press Borrar", "press Borrar");
        assertTrue(screenText().contains("Regla eliminada."));
        assertEquals(List.of(), names());
    }

    @Test
    void conditionsActionsAndTheTesterEditTheSelectedRule() throws Exception {
        // Saving a condition with an empty value is refused with a prompt.
        run("press + Nueva regla", "press Siguiente: Condiciones →", "press + Condición", "press Guardar condición");
        assertTrue(screenText().contains("Escribe un valor para la condición."));

        // Ten presses step the type button through the labels at indexes 1 to 10 of
        // RuleConditionType (the % 11 keeps the index inside eleven values). The pattern value is
        // then saved with type PATTERN.
        for (int i = 0; i < 10; i++) run("press " + RuleConditionType.values()[(i + 1) % 11].label());
        run("type 1 {user} vende {cualquiera}", "press Guardar condición");
        assertEquals(RuleConditionType.PATTERN, saved()[0].conditions.get(0).type);

        // The mode button is pressed through its labels until it reaches REPLACE with text "Venta
        // de {user}"; one press each on color and uppercase gives WHITE and true.
        run("press Acciones", "press No modificar", "press Mostrar original", "press Editar",
                "type 1 Venta de {user}", "press Color: Sin color", "press Mayúsculas: No", "press Guardar acción");
        RuleTabAction action = saved()[0].action(ChatTab.GLOBAL);
        assertEquals(List.of(RuleActionMode.REPLACE, "Venta de {user}", RuleTextColor.WHITE, true),
                List.of(action.mode, action.replacement, action.color, action.uppercase));

        // In the tester, Bob fills {user}, and uppercase turns "Venta de Bob" into VENTA DE BOB.
        run("press Probar", "type 1 Bob vende pico", "press Probar");
        List<String> lines = screenText();
        assertTrue(lines.contains("✓ La regla coincide."));
        assertTrue(lines.contains("  Jugador → Bob  ({user})"));
        assertTrue(lines.contains("General → VENTA DE BOB · Blanco · MAYÚSCULAS"));
        // "compra" does not fit the "vende" in the pattern, so the rule fails.
        run("type 1 Bob compra pico", "press Probar");
        assertTrue(screenText().contains("✗ La regla no coincide."));
        run("press Lista", "press Borrar");
    }

    @Test
    void rulesAreExportedThenMergedOrReplacedFromTheListedFile() throws Exception {
        // Exportar todas writes a file named reglas-….d3reglas.json and shows its name.
        run("press + Nueva regla", "type 1 Mía", "press Portátil", "press Exportar todas");
        assertTrue(screenText().stream().anyMatch(line -> line.matches("Exportado: reglas-.*\\.d3reglas\\.json")));

        // Merging the exported rule back while it still exists adds nothing; once it is deleted,
        // the merge restores it.
        run("press Mezclar");
        assertTrue(screenText().contains("No había reglas nuevas para importar."));
        run("press Lista", "press Borrar", "press Portátil", "press Mezclar");
        assertTrue(screenText().contains("Importadas 1 reglas sin borrar las actuales."));
        assertEquals(List.of("Mía"), names());

        // Reemplazar only asks for confirmation and leaves both rules in place; after CONFIRMAR
        // only the file's rule is left.
        run("press Lista", "press + Nueva regla", "press Portátil", "press Reemplazar");
        assertTrue(screenText().contains("Pulsa CONFIRMAR para reemplazar todas tus reglas actuales."));
        assertEquals(List.of("Nueva regla", "Mía"), names());
        run("press CONFIRMAR");
        assertTrue(screenText().contains("Reglas reemplazadas: 1."));
        assertEquals(List.of("Mía"), names());
        run("press Lista", "press Borrar");
    }

    @Test
    void aFileOfAnotherTypeOrFormatVersionIsRefused() throws Exception {
        // Both files go where the Portátil list reads: one has another type, the other
        // formatVersion 2.
        Path otherType = ChatTabsConfig.portableRulesFolder().resolve("a.d3reglas.json");
        Path newerFormat = ChatTabsConfig.portableRulesFolder().resolve("b.d3reglas.json");
        Files.createDirectories(otherType.getParent());
        Files.writeString(otherType, "{\"type\": \"otro\", \"formatVersion\": 1, \"rules\": []}");
        Files.writeString(newerFormat, "{\"type\": \"d3purador-chat-rules\", \"formatVersion\": 2, \"rules\": []}");

        run("press Portátil");
        // Mezclar 1 and Mezclar 2 pick the two listed files, and both are refused with the same
        // message; the files are deleted afterward.
        for (int file = 1; file <= 2; file++) {
            run("press Mezclar " + file);
            assertTrue(screenText().contains("Archivo de reglas no compatible o dañado."));
        }
        Files.delete(otherType);
        Files.delete(newerFormat);
    }

    /**
     * Reads reglas.json as written by the screen.
     */
    private static ChatRule[] saved() throws Exception {
        return Game.saved("organizador-d3-chat/reglas.json", ChatRule[].class);
    }

    /**
     * Rule names in stored order.
     */
    private static List<String> names() throws Exception {
        return List.of(saved()).stream().map(rule -> rule.name).toList();
    }
}
