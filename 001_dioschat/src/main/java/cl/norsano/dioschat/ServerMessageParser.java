/*
 * Classifies server chat lines by running regexes and phrase checks over a normalized copy of the
 * text. analyze builds a ServerMessageSummary with display text, tone, a dedupe key and visibility
 * flags. looksExplicitlyServerGenerated is the broader yes-or-no test that a line came from the
 * server. Every check except SERVER_PREFIX runs on the output of normalize, which strips
 * formatting, accents and case, so the patterns and phrases are written in lowercase without
 * accents.
 */
package cl.norsano.dioschat;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

final class ServerMessageParser {
    /**
     * Patterns expect normalized text: names are 1 to 16 characters from [a-z0-9_], and verbs
     * appear unaccented, e.g. el jugador steve ha entrado por primera vez.
     */
    private static final Pattern FIRST_JOIN = Pattern.compile("(?iu)(?:el\\s+(?:usuario|jugador)\\s+)?[a-z0-9_]{1,16}\\s+(?:(?:ha|se\\s+ha)\\s+)?(?:entrado|entro|ingresado|ingreso|conectado|conecto|unido|unio)\\s+por\\s+primera\\s+vez(?:\\s+(?:al|en)\\s+(?:el\\s+)?servidor)?");
    private static final Pattern PLAYER_CONNECTION = Pattern.compile("(?iu)(?:el\\s+(?:usuario|jugador)\\s+[a-z0-9_]{1,16}\\s+(?:(?:ha|se\\s+ha)\\s+)?(?:conectado|conecto|desconectado|desconecto|entrado|entro|salido|salio|unido|unio)|[a-z0-9_]{1,16}\\s+(?:(?:ha|se\\s+ha)\\s+)?(?:conectado|conecto|desconectado|desconecto|entrado|entro|salido|salio|unido|unio)\\s+(?:al|del)\\s+servidor|[a-z0-9_]{1,16}\\s+(?:joined|left)\\s+the\\s+game)");
    /**
     * Anchored at the start: either a bracketed tag that contains one of the keywords, such as
     * [Tienda], or a keyword followed by », >, :, . or -.
     */
    private static final Pattern SERVER_PREFIX = Pattern.compile("(?iu)^\\s*(?:\\[[^]]*(?:servidor|sistema|tienda|bloques|rtp|diosesmon)[^]]*]|(?:diosesmon|tienda|servidor|sistema|bloques|rtp)\\s*[»>:.-])");
    private static final Pattern COMMAND_SUCCESS = Pattern.compile("(?iu)(?:comando\\s+(?:aceptado|ejecutado|completado)|(?:se\\s+)?(?:ha\\s+)?ejecutado\\s+correctamente|accion\\s+(?:realizada|completada)\\s+correctamente|operacion\\s+(?:realizada|completada)\\s+correctamente)");

    private ServerMessageParser() {
    }

    static ServerMessageSummary analyze(String rawMessage) {
        String normalized = normalize(rawMessage);
        // Order matters: connection noise and autoaccess diagnostics are tested first, so they get
        // showInPrivate false even if they also mention teleport words. Every summary returned
        // here sets hideInTranquilo.
        if (isPlayerConnectionNoise(rawMessage) || isAutoaccessDiagnostic(normalized)) {
            return new ServerMessageSummary(
                    "[Servidor] Mensaje del servidor recibido",
                    ServerSummaryTone.INFO,
                    "hidden-noise:" + compact(normalized),
                    false,
                    false,
                    true
            );
        }
        // Teleport lines keep their raw text, set both showInPrivate and showOriginalInPrivate,
        // and take their tone from teleportTone.
        if (isTeleportServerMessage(rawMessage)) {
            return new ServerMessageSummary(
                    rawMessage == null ? "" : rawMessage,
                    teleportTone(normalized),
                    "teleport-original:" + compact(normalized),
                    true,
                    true,
                    true
            );
        }
        if (COMMAND_SUCCESS.matcher(normalized).find()) {
            return new ServerMessageSummary(
                    "[Servidor] Comando aceptado",
                    ServerSummaryTone.SUCCESS,
                    "command-accepted:" + compact(normalized),
                    true,
                    false,
                    true
            );
        }
        // Any other line gets one constant dedupe key, so all generic server messages share it.
        return new ServerMessageSummary(
                "[Servidor] Mensaje del servidor recibido",
                ServerSummaryTone.INFO,
                "generic-server-message",
                true,
                false,
                true
        );
    }

    static boolean looksExplicitlyServerGenerated(String rawMessage) {
        String normalized = normalize(rawMessage);
        // SERVER_PREFIX runs on the raw text with only formatting codes removed, so accents are
        // kept, but the (?iu) flags still make it case-insensitive.
        return SERVER_PREFIX.matcher(stripMinecraftFormatting(rawMessage)).find()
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

    static boolean isPlayerConnectionNoise(String rawMessage) {
        String normalized = normalize(rawMessage);
        return FIRST_JOIN.matcher(normalized).find() || PLAYER_CONNECTION.matcher(normalized).find();
    }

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

    private static boolean isAutoaccessDiagnostic(String normalized) {
        return normalized.startsWith("autoacceso diosesmon")
                || normalized.contains("diosesmon_autoaccess")
                || normalized.contains("autoacceso activo: esperando");
    }

    private static ServerSummaryTone teleportTone(String normalized) {
        // Error phrases are checked before waiting phrases. For example, teletransporte cancelado
        // contains cancelad and yields ERROR, while a line with neither set yields SUCCESS.
        if (normalized.contains("no se ha podido") || normalized.contains("no se pudo") || normalized.contains("cancelad") || normalized.contains("comando desconocido") || normalized.contains("servidor esta lleno")) {
            return ServerSummaryTone.ERROR;
        }
        if (normalized.contains("debes esperar") || normalized.contains("espera ")) {
            return ServerSummaryTone.WARNING;
        }
        return ServerSummaryTone.SUCCESS;
    }

    private static String compact(String value) {
        String normalized = value == null ? "" : value.replaceAll("\\s+", " ").trim();
        // Dedupe keys are collapsed to single spaces and cut to at most 120 characters.
        return normalized.length() <= 120 ? normalized : normalized.substring(0, 120);
    }

    private static String stripMinecraftFormatting(String value) {
        // Removes a section sign followed by a color or format code character. A null input
        // becomes an empty string, which keeps normalize null-safe.
        return value == null ? "" : value.replaceAll("(?i)§[0-9A-FK-ORX]", "");
    }

    static String normalize(String value) {
        // Non-breaking spaces become plain spaces and invisible format and control characters are
        // dropped. Line breaks and tabs turn into single spaces.
        String cleaned = stripMinecraftFormatting(value)
                .replace('\u00A0', ' ')
                .replace('\u202F', ' ')
                .replaceAll("[\\p{Cf}\\p{Cc}&&[^\\r\\n\\t]]", "")
                .replaceAll("[\\r\\n\\t]+", " ");
        // NFD splits accented letters into a base letter plus a combining mark, and removing \p{M}
        // drops the marks, so Entró ends up as entro after lowercasing.
        String decomposed = Normalizer.normalize(cleaned, Normalizer.Form.NFD);
        return decomposed.replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT)
                .replaceAll("\\s+", " ")
                .trim();
    }
}
