/*
 * Result of ServerMessageParser.analyze: display text, tone, dedupe key and three visibility
 * flags.
 */
package cl.norsano.dioschat;

record ServerMessageSummary(String text, ServerSummaryTone tone, String dedupeKey, boolean showInPrivate,
                            boolean showOriginalInPrivate, boolean hideInTranquilo) {
}
