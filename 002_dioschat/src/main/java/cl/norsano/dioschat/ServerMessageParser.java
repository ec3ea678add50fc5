/*
 * Classifies raw server chat text as player connection noise, auto-access diagnostics, teleport
 * messages, accepted commands or anything else, and builds a summary for the personal chat. The
 * checks run on normalize's output, which strips formatting codes, control characters and accents,
 * lower-cases the text and collapses whitespace, so the patterns are written without accents.
 * analyze and ruleType apply the tests in the same priority order. looksExplicitlyServerGenerated
 * accepts any of them, or a server prefix or a few fixed phrases.
 */
package cl.norsano.dioschat;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Analiza el texto original del servidor para decidir qué debe mostrarse en el
 * chat personal.
 */
final class ServerMessageParser {
    /**
     * Matches a 1 to 16 character name followed by a first-join phrase, as in "el jugador user_1
     * ha entrado por primera vez al servidor". It has no anchors, so find hits it anywhere in the
     * line.
     */
    private static final Pattern FIRST_JOIN = Pattern.compile(
            "(?iu)(?:el\\s+(?:usuario|jugador)\\s+)?[a-z0-9_]{1,16}\\s+"
                    + "(?:(?:ha|se\\s+ha)\\s+)?"
                    + "(?:entrado|entro|ingresado|ingreso|conectado|conecto|unido|unio)"
                    + "\\s+por\\s+primera\\s+vez"
                    + "(?:\\s+(?:al|en)\\s+(?:el\\s+)?servidor)?");

    /**
     * The alternatives are "el usuario/jugador NAME [ha] verb" with nothing after it, "NAME [ha]
     * verb al/del servidor", and the English "NAME joined/left the game".
     */
    private static final Pattern PLAYER_CONNECTION = Pattern.compile(
            "(?iu)(?:"
                    + "el\\s+(?:usuario|jugador)\\s+[a-z0-9_]{1,16}\\s+"
                    + "(?:(?:ha|se\\s+ha)\\s+)?"
                    + "(?:conectado|conecto|desconectado|desconecto|entrado|entro|salido|salio|unido|unio)"
                    + "|[a-z0-9_]{1,16}\\s+(?:(?:ha|se\\s+ha)\\s+)?"
                    + "(?:conectado|conecto|desconectado|desconecto|entrado|entro|salido|salio|unido|unio)"
                    + "\\s+(?:al|del)\\s+servidor"
                    + "|[a-z0-9_]{1,16}\\s+(?:joined|left)\\s+the\\s+game"
                    + ")");

    /**
     * Matches a leading bracket tag containing a keyword, such as "[Servidor]", or a bare keyword
     * followed by », >, :, . or -. It runs on formatting-stripped text rather than normalized
     * text, but ignores case.
     */
    private static final Pattern SERVER_PREFIX = Pattern.compile(
            "(?iu)^\\s*(?:"
                    + "\\[[^]]*(?:servidor|sistema|tienda|bloques|rtp|diosesmon)[^]]*]"
                    + "|(?:diosesmon|tienda|servidor|sistema|bloques|rtp)\\s*[»>:.-]"
                    + ")");

    /**
     * The phrases have no accents because they run on normalized text, as in "accion realizada
     * correctamente".
     */
    private static final Pattern COMMAND_SUCCESS = Pattern.compile(
            "(?iu)(?:comando\\s+(?:aceptado|ejecutado|completado)"
                    + "|(?:se\\s+)?(?:ha\\s+)?ejecutado\\s+correctamente"
                    + "|accion\\s+(?:realizada|completada)\\s+correctamente"
                    + "|operacion\\s+(?:realizada|completada)\\s+correctamente)");

    private ServerMessageParser() {}

    /** Resume el mensaje original del servidor. */
    static ServerMessageSummary analyze(String rawMessage) {
        // Order matters: a connection notice that also mentions teleport ends up hidden as noise.
        // Each key embeds up to 120 characters of normalized text, except the fixed key of the
        // generic fallback.
        String normalized = normalize(rawMessage);

        if (isPlayerConnectionNoise(rawMessage) || isAutoaccessDiagnostic(normalized)) {
            return new ServerMessageSummary(
                    "[Servidor] Mensaje del servidor recibido",
                    ServerSummaryTone.INFO,
                    "hidden-noise:" + compact(normalized),
                    false,
                    false,
                    true);
        }

        // Teleport messages keep the raw original text, with a tone taken from its wording.
        if (isTeleportServerMessage(rawMessage)) {
            return new ServerMessageSummary(
                    rawMessage == null ? "" : rawMessage,
                    teleportTone(normalized),
                    "teleport-original:" + compact(normalized),
                    true,
                    true,
                    true);
        }

        if (COMMAND_SUCCESS.matcher(normalized).find()) {
            return new ServerMessageSummary(
                    "[Servidor] Comando aceptado",
                    ServerSummaryTone.SUCCESS,
                    "command-accepted:" + compact(normalized),
                    true,
                    false,
                    true);
        }

        return new ServerMessageSummary(
                "[Servidor] Mensaje del servidor recibido",
                ServerSummaryTone.INFO,
                "generic-server-message",
                true,
                false,
                true);
    }

    /**
     * Follows analyze's order but gives connection notices and auto-access diagnostics separate
     * Spanish labels.
     */
    static String ruleType(String rawMessage) {
        String normalized = normalize(rawMessage);
        if (isPlayerConnectionNoise(rawMessage)) return "Conexión";
        if (isAutoaccessDiagnostic(normalized)) return "AutoAcceso";
        if (isTeleportServerMessage(rawMessage)) return "Teletransporte";
        if (COMMAND_SUCCESS.matcher(normalized).find()) return "Comando aceptado";
        return "Otro";
    }

    /**
     * The prefix test uses text with only formatting removed, so "§6[Servidor]" still counts. The
     * fixed phrases are substrings of the normalized text.
     */
    static boolean looksExplicitlyServerGenerated(String rawMessage) {
        String text = stripMinecraftFormatting(rawMessage);
        String normalized = normalize(rawMessage);
        return SERVER_PREFIX.matcher(text).find()
                || isPlayerConnectionNoise(rawMessage)
                || isAutoaccessDiagnostic(normalized)
                || isTeleportServerMessage(rawMessage)
                || COMMAND_SUCCESS.matcher(normalized).find()
                || normalized.contains("debes esperar")
                || normalized.contains("comando desconocido o incompleto")
                || normalized.contains("has recibido recompensas")
                || normalized.contains("has obtenido recompensas")
                || normalized.contains("recompensa recibida");
    }

    /**
     * Normalizes the text itself, so callers pass raw text.
     */
    static boolean isPlayerConnectionNoise(String rawMessage) {
        String normalized = normalize(rawMessage);
        return FIRST_JOIN.matcher(normalized).find()
                || PLAYER_CONNECTION.matcher(normalized).find();
    }

    /**
     * These are plain substring tests, so "teletransport" also covers "teletransportando" and
     * "/rtp" covers any longer command that starts with it.
     */
    static boolean isTeleportServerMessage(String rawMessage) {
        String normalized = normalize(rawMessage);
        return normalized.contains("teletransporte")
                || normalized.contains("teletransport")
                || normalized.contains("teleportado")
                || normalized.contains("teleportando")
                || normalized.contains("teleportation")
                || normalized.contains("teleport request")
                || normalized.contains("/tpaccept")
                || normalized.contains("/tpcancel")
                || normalized.contains("/rtp")
                || normalized.contains("mundo de exploracion")
                || normalized.contains("lugar aleatorio del mundo")
                || normalized.contains("no te muevas")
                || normalized.contains("ya estas intentando conectarte a un servidor")
                || normalized.contains("no se ha podido conectar")
                || normalized.contains("no se pudo conectar")
                || normalized.contains("servidor esta lleno");
    }

    /**
     * Expects text that is already normalized, unlike the public checks.
     */
    private static boolean isAutoaccessDiagnostic(String normalized) {
        return normalized.startsWith("autoacceso diosesmon")
                || normalized.contains("diosesmon_autoaccess")
                || normalized.contains("autoacceso activo: esperando");
    }

    /**
     * Error wording is checked first, so "no se pudo, debes esperar" is ERROR. "espera " needs its
     * trailing space, so "esperando" alone falls through to SUCCESS.
     */
    private static ServerSummaryTone teleportTone(String normalized) {
        if (normalized.contains("no se ha podido")
                || normalized.contains("no se pudo")
                || normalized.contains("cancelad")
                || normalized.contains("comando desconocido")
                || normalized.contains("servidor esta lleno")) {
            return ServerSummaryTone.ERROR;
        }
        if (normalized.contains("debes esperar") || normalized.contains("espera ")) {
            return ServerSummaryTone.WARNING;
        }
        return ServerSummaryTone.SUCCESS;
    }

    /**
     * Collapses whitespace and keeps at most 120 characters, so a 300-character line keeps its
     * first 120.
     */
    private static String compact(String value) {
        String text = value == null ? "" : value.replaceAll("\\s+", " ").trim();
        return text.length() <= 120 ? text : text.substring(0, 120);
    }

    /**
     * Removes § plus one code character (a digit, a–f, k–o, r or x, in either case).
     */
    private static String stripMinecraftFormatting(String value) {
        return value == null ? "" : value.replaceAll("(?i)§[0-9A-FK-ORX]", "");
    }

    static String normalize(String value) {
        // Turns no-break spaces into spaces and drops format and control characters except CR, LF
        // and tab. Those three are then turned into single spaces.
        String cleaned = stripMinecraftFormatting(value)
                .replace('\u00A0', ' ')
                .replace('\u202F', ' ')
                .replaceAll("[\\p{Cf}\\p{Cc}&&[^\\r\\n\\t]]", "")
                .replaceAll("[\\r\\n\\t]+", " ");
        // NFD decomposition followed by removing combining marks strips accents, so "conexión"
        // becomes "conexion". The text is then lower-cased with ROOT, and its whitespace is
        // collapsed and trimmed. A null input gives "".
        return Normalizer.normalize(cleaned, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT)
                .replaceAll("\\s+", " ")
                .trim();
    }
}
