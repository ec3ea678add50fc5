/*
 * Action attached to a stored message: none, reply, or accept teleport.
 */
package cl.norsano.dioschat;

enum PrivateAction {
  NONE,
  REPLY,
  ACCEPT_TELEPORT
}
