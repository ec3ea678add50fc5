/*
 * Holds the fields parsed from one chat line, each turned from null into an empty string, plus a
 * variable map with lowercase keys seeded under Spanish names. target picks a field by RuleTarget,
 * while put and value write and read the map.
 */
package cl.norsano.dioschat;

import java.util.LinkedHashMap;
import java.util.Map;

final class RuleContext {
    final String rawLine;
    final String author;
    final String message;
    final String user;
    final String clan;
    final String rank;
    final String server;
    final String delimiter;
    final String category;
    final String serverType;
    /**
     * A LinkedHashMap keeps variables in the order they were added, starting with the seeded keys.
     */
    final Map<String, String> variables = new LinkedHashMap<>();

    /**
     * This constructor leaves category and serverType empty, so neither key is seeded.
     */
    RuleContext(String rawLine, String author, String message, String user, String clan, String rank, String server, String delimiter) {
        this(rawLine, author, message, user, clan, rank, server, delimiter, "", "");
    }

    RuleContext(
            String rawLine,
            String author,
            String message,
            String user,
            String clan,
            String rank,
            String server,
            String delimiter,
            String category,
            String serverType
    ) {
        this.rawLine = nvl(rawLine);
        this.author = nvl(author);
        this.message = nvl(message);
        this.user = nvl(user);
        this.clan = nvl(clan);
        this.rank = nvl(rank);
        this.server = nvl(server);
        this.delimiter = nvl(delimiter);
        this.category = nvl(category);
        this.serverType = nvl(serverType);
        // put ignores blank values, so empty fields leave no entry. "mensaje" and "texto" both
        // hold the message.
        put("user", this.user);
        put("clan", this.clan);
        put("rango", this.rank);
        put("mensaje", this.message);
        put("texto", this.message);
        put("servidor", this.server);
        put("delimitador", this.delimiter);
        put("categoria", this.category);
        put("tipo_servidor", this.serverType);
    }

    /**
     * The copy is rebuilt from the fields and then takes a snapshot of the current map, so entries
     * added after construction carry over. Later changes to either map do not reach the other.
     */
    RuleContext copy() {
        RuleContext copy = new RuleContext(
                rawLine,
                author,
                message,
                user,
                clan,
                rank,
                server,
                delimiter,
                category,
                serverType
        );
        copy.variables.clear();
        copy.variables.putAll(variables);
        return copy;
    }

    String target(RuleTarget target) {
        // A null target reads the message. Rank, server and delimiter cannot be reached here, only
        // through value.
        return switch (target == null ? RuleTarget.MESSAGE : target) {
            case MESSAGE -> message;
            case FULL_LINE -> rawLine;
            case AUTHOR -> author;
            case USER -> user;
            case CLAN -> clan;
            case CATEGORY -> category;
            case SERVER_TYPE -> serverType;
        };
    }

    void put(String key, String value) {
        // A blank value is never stored, so an existing entry cannot be cleared through put. Keys
        // are lowercased in the default locale, so put("Clan", "X") stores under "clan".
        if (key == null || key.isBlank() || value == null || value.isBlank()) return;
        variables.put(key.toLowerCase(), value);
    }

    String value(String key) {
        if (key == null) return "";
        // Lookup lowercases the key the same way, so "CLAN" finds "clan". A missing key gives an
        // empty string.
        return variables.getOrDefault(key.toLowerCase(), "");
    }

    private static String nvl(String value) {
        return value == null ? "" : value;
    }
}
