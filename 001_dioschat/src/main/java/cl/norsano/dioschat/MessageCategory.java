/*
 * Labels that MessageClassifier.classify returns and MessageVisibility checks per tab.
 */
package cl.norsano.dioschat;

enum MessageCategory {
    TRADE,
    PRIVATE,
    SERVER,
    NO_TRADE
}
