/*
 * Decides whether a message appears in a given chat tab, from its category and match flags the
 * caller has already computed.
 */
package cl.norsano.dioschat;

final class MessageVisibility {
    private MessageVisibility() {
    }

    /**
     * This overload passes false for the clan match, so a CLAN tab shows nothing through it.
     */
    static boolean isVisible(
            ChatTab tab,
            MessageCategory category,
            boolean hiddenInTranquilo,
            boolean mutedInTranquilo,
            boolean hasPrivateServerDisplay,
            boolean matchesPersonal,
            boolean matchesGroup
    ) {
        return isVisible(tab, category, hiddenInTranquilo, mutedInTranquilo, hasPrivateServerDisplay,
                matchesPersonal, matchesGroup, false);
    }

    static boolean isVisible(
            ChatTab tab,
            MessageCategory category,
            boolean hiddenInTranquilo,
            boolean mutedInTranquilo,
            boolean hasPrivateServerDisplay,
            boolean matchesPersonal,
            boolean matchesGroup,
            boolean matchesClan
    ) {
        // A switch expression over the enum must be exhaustive, so adding a ChatTab constant fails
        // to compile until it gets a case here. Example: a SERVER message shows in GLOBAL, TRADE
        // and SERVER, and in PRIVATE only when hasPrivateServerDisplay is set. A TRADE message
        // never shows in TRANQUIL.
        return switch (tab) {
            case GLOBAL -> true;
            case TRADE -> category == MessageCategory.TRADE || category == MessageCategory.SERVER;
            case PRIVATE -> category == MessageCategory.PRIVATE
                    || (category == MessageCategory.SERVER && hasPrivateServerDisplay);
            case TRANQUIL -> category != MessageCategory.TRADE && !hiddenInTranquilo && !mutedInTranquilo;
            case SERVER -> category == MessageCategory.SERVER;
            case PERSONAL -> matchesPersonal;
            case GROUP -> matchesGroup;
            case CLAN -> matchesClan;
        };
    }
}
