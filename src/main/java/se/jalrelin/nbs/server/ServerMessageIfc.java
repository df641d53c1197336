package se.jalrelin.nbs.server;

/**
 * Marker interface for server messages.
 *
 */
public interface ServerMessageIfc {
}
