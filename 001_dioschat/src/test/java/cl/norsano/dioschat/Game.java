package cl.norsano.dioschat;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_338;
import net.minecraft.class_339;
import standin.GameRunner;

/** Plays the stand-in game as a player does: the mod started as Fabric starts it, commands typed on the runner. */
final class Game {
    static final class_310 CLIENT = class_310.method_1551();
    private static final GameRunner RUNNER = new GameRunner();

    private Game() {
    }

    static void start(Path gameDir) throws Exception {
        System.setProperty("standin.gameDir", gameDir.toString());
        GameRunner.startMods();
    }

    static void run(String... commands) throws Exception {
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

    /** The first widget on the current screen with that label. */
    static class_339 widget(String label) {
        return CLIENT.field_1755.widgets().stream()
                .filter(widget -> widget.message().getString().equals(label)).findFirst().orElseThrow();
    }
}
