/*
 * Tells where a line came from; classify passes it to PublicMessageRouter.
 */
package cl.norsano.dioschat;

enum MessageOrigin {
    PLAYER_CHAT,
    GAME
}
