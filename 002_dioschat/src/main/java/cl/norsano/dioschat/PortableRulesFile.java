/*
 * Exports and imports lists of ChatRule as a pretty-printed JSON bundle tagged with a type string
 * and a format version. write validates each non-null rule before serialising. read rejects a file
 * of another type or a version outside 1..FORMAT_VERSION, drops null entries and validates the
 * rest. Any exception thrown by validate propagates to the caller.
 */
package cl.norsano.dioschat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

final class PortableRulesFile {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String TYPE = "d3purador-chat-rules";
    private static final int FORMAT_VERSION = 1;

    private PortableRulesFile() {
    }

    static void write(Path path, List<ChatRule> rules, String modVersion) throws Exception {
        if (path == null) throw new IllegalArgumentException("Ruta inválida");
        Files.createDirectories(path.getParent());
        List<ChatRule> safeRules = rules == null ? List.of() : rules;
        // Null rules skip validation here and are still written as null entries. read drops them
        // on import.
        for (ChatRule rule : safeRules) {
            if (rule != null) rule.validate();
        }
        Bundle bundle = new Bundle(TYPE, FORMAT_VERSION, modVersion == null ? "" : modVersion, new ArrayList<>(safeRules));
        try (Writer writer = Files.newBufferedWriter(path)) {
            GSON.toJson(bundle, writer);
        }
    }

    static List<ChatRule> read(Path path) throws Exception {
        if (path == null || Files.notExists(path)) {
            throw new IllegalArgumentException("Archivo no encontrado");
        }

        Bundle bundle;
        try (Reader reader = Files.newBufferedReader(path)) {
            bundle = GSON.fromJson(reader, Bundle.class);
        }

        // Gson returns null when the file holds no JSON value, and that is reported the same way
        // as a wrong type tag.
        if (bundle == null || !TYPE.equals(bundle.type)) {
            throw new IllegalArgumentException("No es un archivo de reglas de D3purador Chat");
        }
        // With FORMAT_VERSION at 1, a file with version 0 or 2 is rejected.
        if (bundle.formatVersion < 1 || bundle.formatVersion > FORMAT_VERSION) {
            throw new IllegalArgumentException("Versión de archivo no compatible: " + bundle.formatVersion);
        }

        // A bundle with no rules field imports as an empty list instead of failing.
        List<ChatRule> rules = bundle.rules == null ? new ArrayList<>() : new ArrayList<>(bundle.rules);
        rules.removeIf(rule -> rule == null);
        for (ChatRule rule : rules) rule.validate();
        return rules;
    }

    /**
     * The field names are the JSON keys, so renaming one changes the file format and stops older
     * exports from reading. exportedFromVersion is written on export but never checked on import.
     */
    private static final class Bundle {
        String type;
        int formatVersion;
        String exportedFromVersion;
        List<ChatRule> rules;

        Bundle(String type, int formatVersion, String exportedFromVersion, List<ChatRule> rules) {
            this.type = type;
            this.formatVersion = formatVersion;
            this.exportedFromVersion = exportedFromVersion;
            this.rules = rules;
        }
    }
}
