/*
 * Only incoming messages in the PRIVATE category count as unread; everything else returns false.
 */
package cl.norsano.dioschat;

final class UnreadPolicy {
    private UnreadPolicy() {
    }

    static boolean shouldIncrement(MessageCategory category, boolean incomingPrivate) {
        return category == MessageCategory.PRIVATE && incomingPrivate;
    }
}
