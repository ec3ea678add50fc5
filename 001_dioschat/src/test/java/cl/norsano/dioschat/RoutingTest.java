package cl.norsano.dioschat;

import static cl.norsano.dioschat.Game.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import cl.norsano.autoaccess.AutoaccessBridge;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RoutingTest {
    @BeforeAll
    static void start(@TempDir Path gameDir) throws Exception {
        Game.start(gameDir);
        run("join");
    }

    @Test
    void eachReceivedLineReachesAutoacceso() throws Exception {
        run("chat <Bob> hola", "game Servidor » reinicio en 5 minutos");

        assertEquals(List.of("<Bob> hola", "Servidor » reinicio en 5 minutos"), AutoaccessBridge.received);
    }
}
