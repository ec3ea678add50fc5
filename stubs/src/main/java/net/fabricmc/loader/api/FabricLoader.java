// Stand-in for Fabric Loader's FabricLoader, not Fabric's code: the config folder is <game dir>/config,
// the game dir being the system property standin.gameDir (default run), read at each call.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        return Path.of(System.getProperty("standin.gameDir", "run")).resolve("config");
    }
}
