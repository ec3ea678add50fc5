package cl.norsano.dioschat;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_338;
import net.minecraft.class_339;
import net.minecraft.class_408;
import standin.GameRunner;

/**
 * Plays the stand-in game as a player does: the mod started as Fabric starts it, commands typed on
 * the runner. Part 002's tests use it too.
 */
final class Game {
    /**
     * Fetched once. Every test reads screens, the HUD and messages through it.
     */
    static final class_310 CLIENT = class_310.method_1551();
    private static final GameRunner RUNNER = new GameRunner();

    private Game() {
    }

    /** Starts the mod in that game dir and joins a server. */
    static void start(Path gameDir) throws Exception {
        // The game dir is set before the mods start, so their config folder lands under gameDir.
        System.setProperty("standin.gameDir", gameDir.toString());
        GameRunner.startMods();
        run("join");
    }

    /** A file of the config folder, read as JSON. */
    static <T> T saved(String name, Class<T> type) throws Exception {
        // Reads the file on each call, so it reflects the latest save. It uses a plain Gson with
        // no custom adapters.
        return new Gson().fromJson(Files.readString(FabricLoader.getInstance().getConfigDir().resolve(name)), type);
    }

    static void run(String... commands) throws Exception {
        // Commands run one by one, in the order given.
        for (String command : commands) RUNNER.run(command);
    }

    static class_338 hud() {
        return CLIENT.field_1705.method_1743();
    }

    static List<String> hudLines() {
        return hud().lines().stream().map(class_2561::getString).toList();
    }

    /** The style of the first character of TEXT in the newest HUD line holding it. */
    static class_2583 styleAt(String text) {
        int[] point = GameRunner.pointOf(hud(), text);
        return hud().method_1816(point[0], point[1]);
    }

    /** Opens the chat screen when it is not open, then shows that tab unless it is the active one. */
    static void tab(String label) throws Exception {
        if (!(CLIENT.field_1755 instanceof class_408)) run("open");
        class_339 button = CLIENT.field_1755.widgets().stream()
                .filter(widget -> widget.message().getString().matches(Pattern.quote(label) + "( \\(.*\\))?"))
                .findFirst().orElseThrow();
        // Presses by the current label, suffix included, so the runner finds the same button.
        if (button.field_22763) run("press " + button.message().getString());
    }

    /** The text the current screen draws. */
    static List<String> screenText() {
        class_332 context = new class_332();
        // Draws into a fresh context at point 0,0 with a partial tick of 0. Only the text it
        // records is returned.
        CLIENT.field_1755.method_25394(context, 0, 0, 0f);
        return context.drawnText;
    }

    /** The last line the mod showed the player. */
    static String status() {
        List<String> messages = CLIENT.field_1724.messages;
        // Throws when nothing has been shown yet, since get(-1) is out of range.
        return messages.get(messages.size() - 1);
    }

    /** The first widget on the current screen with that label. */
    static class_339 widget(String label) {
        return CLIENT.field_1755.widgets().stream()
                .filter(widget -> widget.message().getString().equals(label)).findFirst().orElseThrow();
    }
}
