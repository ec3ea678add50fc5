// Stand-in for Minecraft's ClientPlayerEntity (intermediary class_746), not Minecraft's code: it
// prints each message sent to the player, and keeps them.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public final class class_746 {
    public final List<String> messages = new ArrayList<>();

    /**
     * Unlike Minecraft, the message never reaches the chat HUD or action bar.
     */
    public void method_7353(class_2561 message, boolean overlay) {
        messages.add(message.getString());
        System.out.println((overlay ? "[action bar] " : "[player] ") + message.getString());
    }
}
