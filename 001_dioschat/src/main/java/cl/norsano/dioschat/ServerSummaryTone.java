/*
 * Severity that ServerMessageParser assigns to a summary, from INFO to ERROR.
 */
package cl.norsano.dioschat;

enum ServerSummaryTone {
    INFO,
    SUCCESS,
    WARNING,
    ERROR
}
