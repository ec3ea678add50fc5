/*
 * Forwards raw chat messages to an optional bridge class looked up by name, so this code runs
 * whether or not that class is present. The lookup happens once, on the first call, and every
 * later call reuses its result.
 */
package cl.norsano.dioschat;

import java.lang.reflect.Method;

final class AutoaccessCompatibility {
    private static boolean resolved;
    private static Method acceptMessage;

    private AutoaccessCompatibility() {
    }

    static void forward(String rawMessage) {
        if (!resolved) {
            // The flag is set before the lookup, so a failed lookup is not retried on later
            // messages.
            resolved = true;
            try {
                Class<?> bridge = Class.forName("cl.norsano.autoaccess.AutoaccessBridge");
                acceptMessage = bridge.getMethod("acceptMessage", String.class);
            } catch (ReflectiveOperationException ignored) {
                acceptMessage = null;
            }
        }

        if (acceptMessage == null) {
            return;
        }

        try {
            // The method is called as a static method, hence the null receiver, and failures
            // during the call are only logged at debug level.
            acceptMessage.invoke(null, rawMessage);
        } catch (ReflectiveOperationException exception) {
            OrganizadorD3ChatClient.LOGGER.debug("No se pudo reenviar un mensaje a Autoacceso.", exception);
        }
    }
}
