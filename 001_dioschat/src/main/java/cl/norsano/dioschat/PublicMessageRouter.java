/*
 * Assigns a public message to TRADE, NO_TRADE or SERVER from its origin, its server markers and
 * the configured trade keywords.
 */
package cl.norsano.dioschat;

import java.util.List;

final class PublicMessageRouter {
    private PublicMessageRouter() {
    }

    static MessageCategory route(
            String normalizedMessage,
            MessageOrigin origin,
            boolean explicitlyServerGenerated,
            boolean hasRecognizableSender,
            List<String> tradeKeywords,
            boolean tradeWholeWord
    ) {
        // Player chat is never routed to SERVER; only the keywords decide, e.g. a chat line
        // containing the keyword vendo becomes TRADE.
        if (origin == MessageOrigin.PLAYER_CHAT) {
            return TextMatchUtil.containsAny(normalizedMessage, tradeKeywords, tradeWholeWord)
                    ? MessageCategory.TRADE
                    : MessageCategory.NO_TRADE;
        }

        // Game lines without a recognizable player sender go to Servidor without being matched
        // against the trade keywords.
        if (explicitlyServerGenerated) return MessageCategory.SERVER;
        if (!hasRecognizableSender) return MessageCategory.SERVER;

        // A game line with a recognizable sender is then treated like player chat.
        return TextMatchUtil.containsAny(normalizedMessage, tradeKeywords, tradeWholeWord)
                ? MessageCategory.TRADE
                : MessageCategory.NO_TRADE;
    }
}
