// The stand-in game's runner, not Minecraft's or Fabric's code: it starts the mod named by
// fabric.mod.json as Fabric would, then plays the game's part for the commands read from standard
// input, one a line ('#' starts a comment). See the README for the commands.
package standin;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_338;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_408;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_746;

public final class GameRunner {
    private final class_310 client = class_310.method_1551();

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        startMods();
        GameRunner runner = new GameRunner();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            String command = line.strip();
            if (command.isEmpty() || command.startsWith("#")) continue;
            System.out.println("> " + command);
            try {
                runner.run(command);
            } catch (IllegalArgumentException | IndexOutOfBoundsException badCommand) {
                System.out.println("cannot do that: " + badCommand.getMessage());
            }
        }
    }

    /** Creates each class under entrypoints.client and calls onInitializeClient(), as Fabric does. */
    public static void startMods() throws Exception {
        try (Reader reader = new InputStreamReader(GameRunner.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            // Only client entrypoints run here; Fabric would first run any main entrypoints.
            for (JsonElement entry : JsonParser.parseReader(reader).getAsJsonObject()
                    .getAsJsonObject("entrypoints").getAsJsonArray("client")) {
                // Fabric also accepts Class::member references and an adapter key in the object
                // form; here the value is always taken as a class name.
                String className = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                ((ClientModInitializer) Class.forName(className).getDeclaredConstructor().newInstance()).onInitializeClient();
            }
        }
    }

    public void run(String command) throws InterruptedException {
        String[] parts = command.split("\\s+", 2);
        String rest = parts.length > 1 ? parts[1] : "";
        class_338 chatHud = client.field_1705.method_1743();
        switch (parts[0]) {
            case "user" -> client.method_1548().setUsername(rest);
            case "size" -> {
                String[] size = rest.split("\\s+");
                client.setScaledSize(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
            }
            case "join" -> {
                client.field_1724 = new class_746();
                // Fabric passes the real network handler and packet sender; here both are null.
                ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(null, null, client);
            }
            case "leave" -> {
                ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(null, client);
                client.field_1724 = null;
            }
            case "chat" -> {
                class_2561 text = class_2561.method_43470(rest);
                // Fabric passes the signed message, sender profile and message parameters; here
                // all three are null.
                if (ClientReceiveMessageEvents.ALLOW_CHAT.invoker().allowReceiveChatMessage(text, null, null, null, Instant.now())) {
                    chatHud.method_1812(text);
                }
            }
            case "game" -> {
                class_2561 text = class_2561.method_43470(rest);
                if (ClientReceiveMessageEvents.ALLOW_GAME.invoker().allowReceiveGameMessage(text, false)) {
                    chatHud.method_1812(text);
                }
            }
            case "overlay" -> {
                if (ClientReceiveMessageEvents.ALLOW_GAME.invoker().allowReceiveGameMessage(class_2561.method_43470(rest), true)) {
                    System.out.println("[action bar] " + rest);
                }
            }
            case "open" -> client.method_1507(new class_408(""));
            case "screen" -> printScreen(client.field_1755);
            case "press" -> press(rest);
            case "type" -> {
                String[] field = rest.split(" ", 2);
                nth(class_342.class, Integer.parseInt(field[0]), null).method_1852(field.length > 1 ? field[1] : "");
            }
            case "click" -> click(chatHud, rest);
            case "hud" -> printHud(chatHud);
            case "close" -> {
                if (client.field_1755 != null) client.field_1755.method_25419();
            }
            case "sleep" -> Thread.sleep(Long.parseLong(rest.trim()));
            default -> System.out.println("unknown command: " + parts[0]);
        }
    }

    /** "press LABEL N" takes the Nth active, visible button with that label; N defaults to 1. */
    private void press(String rest) {
        int space = rest.lastIndexOf(' ');
        boolean numbered = space > 0 && rest.substring(space + 1).matches("\\d+");
        String label = numbered ? rest.substring(0, space) : rest;
        class_4185 button = nth(class_4185.class, numbered ? Integer.parseInt(rest.substring(space + 1)) : 1, label);
        if (button != null) button.press();
    }

    /** The Nth widget of that type on the current screen, buttons only when active, visible and so labelled. */
    private <T extends class_339> T nth(Class<T> type, int n, String label) {
        int seen = 0;
        List<class_339> widgets = client.field_1755 == null ? List.of() : client.field_1755.widgets();
        for (class_339 widget : List.copyOf(widgets)) {
            boolean pressable = label == null || (widget.field_22763 && widget.field_22764 && label.equals(widget.message().getString()));
            if (type.isInstance(widget) && pressable && ++seen == n) return type.cast(widget);
        }
        throw new IllegalArgumentException("no such " + type.getSimpleName() + (label == null ? "" : ": " + label));
    }

    /** Clicks the first character of TEXT in the newest HUD line holding it, through the screen's mouse event. */
    private void click(class_338 chatHud, String text) {
        int[] point = pointOf(chatHud, text);
        if (point == null) {
            System.out.println("no HUD line holds: " + text);
        } else if (client.field_1755 == null) {
            System.out.println("no screen is open to click on");
        } else {
            // In Minecraft a click the listeners allow goes on into the screen and its widgets;
            // here only the allow event runs and its answer is printed.
            boolean passed = client.field_1755.allowMouseClickEvent().invoker().allowMouseClick(client.field_1755, point[0], point[1], 0);
            System.out.println("click at " + point[0] + "," + point[1] + (passed ? ": left to the game" : ": taken by the mod"));
        }
    }

    /** The point {x, y} of the first character of TEXT in the newest HUD line holding it, or null. */
    public static int[] pointOf(class_338 chatHud, String text) {
        List<class_2561> lines = chatHud.lines();
        for (int row = 0; row < lines.size(); row++) {
            int column = lines.get(lines.size() - 1 - row).getString().indexOf(text);
            if (column >= 0) return new int[] {column * class_338.CHAR_WIDTH + 1, row * class_338.LINE_HEIGHT + 1};
        }
        return null;
    }

    private static void printScreen(class_437 screen) {
        if (screen == null) {
            System.out.println("screen: none");
            return;
        }
        System.out.println("screen: " + screen.title().getString());
        if (screen instanceof class_408 chat) System.out.println("  input: \"" + chat.chatText() + "\"");
        class_332 context = new class_332();
        screen.method_25394(context, 0, 0, 0f);
        context.drawnText.forEach(text -> System.out.println("  text: " + text));
        for (class_339 widget : screen.widgets()) {
            String where = " at " + widget.x + "," + widget.y + " " + widget.width + "x" + widget.height;
            if (widget instanceof class_342 field) {
                System.out.println("  field \"" + widget.message().getString() + "\" = \"" + field.method_1882() + "\"" + where);
            } else {
                System.out.println("  button \"" + widget.message().getString() + "\"" + where
                        + (widget.field_22763 ? "" : " inactive") + (widget.field_22764 ? "" : " hidden"));
            }
        }
    }

    /** Oldest first: each line, then each of its segments with its style. */
    private static void printHud(class_338 chatHud) {
        System.out.println("hud: " + chatHud.lines().size() + " lines");
        for (class_2561 line : chatHud.lines()) {
            System.out.println("  " + line.getString());
            line.method_27658((style, segment) -> {
                System.out.println("    \"" + segment + "\" " + style);
                return Optional.empty();
            }, class_2583.field_24360);
        }
    }
}
