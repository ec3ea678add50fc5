/*
 * Holds one received chat line with its category, sender, Tranquilo visibility, private action and
 * server summary, and its personal and group filter results.
 */
package cl.norsano.dioschat;

import net.minecraft.class_2561;

record StoredMessage(
        class_2561 text,
        MessageCategory category,
        String sender,
        boolean hiddenInTranquilo,
        PrivateAction privateAction,
        boolean incomingPrivate,
        String privateServerSummary,
        ServerSummaryTone privateServerTone,
        boolean showOriginalServerTextInPrivate,
        boolean matchesPersonal,
        boolean matchesGroup
) {
}
