/*
 * Builds Spanish display labels for brace placeholders: friendlyName maps known keys
 * case-insensitively and otherwise capitalizes the key, foundLine pairs that label with a value,
 * and variablesIn collects distinct lowercased placeholder names from text.
 */
package cl.norsano.dioschat;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class VariableDisplay {

    /**
     * Only letters and underscores inside braces are captured, so "{num1}" or "{ }" is never
     * reported as a variable.
     */
    private static final Pattern VARIABLE = Pattern.compile("\\{([A-Za-z_]+)}");

    private VariableDisplay() {
    }

    static String friendlyName(String key) {
        if (key == null || key.isBlank()) return "Variable";
        return switch (key.trim().toLowerCase(Locale.ROOT)) {
            case "user" -> "Jugador";
            case "clan" -> "Clan";
            case "rango" -> "Rango";
            case "mensaje" -> "Mensaje";
            case "texto" -> "Texto";
            case "cualquiera" -> "Texto variable";
            case "numero" -> "Número";
            case "entero" -> "Número entero";
            case "decimal" -> "Número decimal";
            case "palabra" -> "Palabra";
            case "comando" -> "Comando";
            case "servidor" -> "Servidor";
            case "delimitador" -> "Delimitador";
            case "categoria" -> "Categoría";
            case "tipo_servidor" -> "Tipo de servidor";
            default -> customName(key.trim().toLowerCase(Locale.ROOT));
        };
    }

    static String foundLine(String key, String value) {
        // The key is lowercased before it is used for both the label and the echoed placeholder,
        // so key "User" and value " x " yield "Jugador → x  ({user})".
        String safeKey = key == null ? "" : key.trim().toLowerCase(Locale.ROOT);
        String safeValue = value == null ? "" : value.trim();
        return friendlyName(safeKey) + " → " + safeValue + "  ({" + safeKey + "})";
    }

    static Set<String> variablesIn(String text) {
        // LinkedHashSet drops repeats such as {user}{USER} while keeping first-appearance order.
        LinkedHashSet<String> result = new LinkedHashSet<>();
        Matcher matcher = VARIABLE.matcher(text == null ? "" : text);
        while (matcher.find()) {
            result.add(matcher.group(1).toLowerCase(Locale.ROOT));
        }
        return result;
    }

    // Turns an unknown key like "mi_variable" into "Mi variable"
    private static String customName(String key) {
        String text = key.replace('_', ' ').trim();
        // A key of only underscores, such as "__", trims to empty and gets the generic label.
        if (text.isBlank()) return "Variable";
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }
}
