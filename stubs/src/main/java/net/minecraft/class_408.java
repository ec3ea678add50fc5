// Stand-in for Minecraft's ChatScreen (intermediary class_408), not Minecraft's code: it keeps the
// text the chat input was opened with.
package net.minecraft;

public class class_408 extends class_437 {
    private final String chatText;

    public class_408(String originalChatText) {
        super(class_2561.method_43470("Chat"));
        this.chatText = originalChatText == null ? "" : originalChatText;
    }

    public String chatText() {
        return chatText;
    }
}
