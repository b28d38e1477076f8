package org.jalrenor.eventing.messagebus;

/**
 * The kind of change an entity message carries, so consumers know how to apply the entity.
 */
public enum Operation {
    /**
     * Payloads carry the constant's name, e.g. "CREATE", so renaming a constant changes the
     * payload.
     */
    CREATE,
    UPDATE,
    DELETE
}
