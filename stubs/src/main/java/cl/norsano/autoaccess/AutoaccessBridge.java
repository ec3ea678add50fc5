// Stand-in for the companion mod Autoacceso's bridge, not its code: it prints each chat line it is
// handed, and keeps them.
package cl.norsano.autoaccess;

import java.util.ArrayList;
import java.util.List;

public final class AutoaccessBridge {
    public static final List<String> received = new ArrayList<>();

    private AutoaccessBridge() {
    }

    public static void acceptMessage(String line) {
        received.add(line);
        System.out.println("[Autoacceso] " + line);
    }
}
