/*
 * Decides whether a message appears in a given tab, using its category and flags the caller works
 * out beforehand. GLOBAL shows everything, while PERSONAL and GROUP depend only on their match
 * flags.
 */
package cl.norsano.dioschat;

final class MessageVisibility {
    private MessageVisibility() {
    }

    static boolean isVisible(
            ChatTab tab,
            MessageCategory category,
            boolean hiddenInTranquilo,
            boolean mutedInTranquilo,
            boolean hasPrivateServerDisplay,
            boolean matchesPersonal,
            boolean matchesGroup
    ) {
        return switch (tab) {
            case GLOBAL -> true;
            case TRADE -> category == MessageCategory.TRADE || category == MessageCategory.SERVER;
            // Server lines appear in PRIVATE only when hasPrivateServerDisplay is set.
            case PRIVATE -> category == MessageCategory.PRIVATE
                    || (category == MessageCategory.SERVER && hasPrivateServerDisplay);
            // Server and private lines stay in this tab; only trade lines and lines flagged
            // mutedInTranquilo are dropped.
            case TRANQUIL -> category != MessageCategory.TRADE && !mutedInTranquilo;
            case SERVER -> category == MessageCategory.SERVER;
            case PERSONAL -> matchesPersonal;
            case GROUP -> matchesGroup;
        };
    }
}
