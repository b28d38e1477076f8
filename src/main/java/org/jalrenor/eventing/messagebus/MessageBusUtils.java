/*
 * Static helpers that build an EntityMessage with defaults for version and timestamp, and that map
 * a service name and an entity type to a topic id.
 */
package org.jalrenor.eventing.messagebus;

import org.jalrenor.eventing.facade.TopicId;

public class MessageBusUtils {


    /**
     * Prefix added to every topic name built by getTopicID.
     */
    public static final String mbtPrefix = "mb_";
    private static final int DEFAULT_VERSION = 1;



    /**
     * Rejects a null entity or operation with IllegalArgumentException but accepts a null
     * entityId. A null version becomes 1 and a null timestamp becomes the current epoch
     * milliseconds, so passing both as null gives version 1 stamped with the call time.
     */
    public static <T> EntityMessage<T> createMessage(
            String entityId,
            T entity,
            Operation operation,
            Integer version,
            Long updatedTimestamp) {
        if (entity == null) {
            throw new IllegalArgumentException("Entity cannot be null");
        }
        if (operation == null) {
            throw new IllegalArgumentException("Operation cannot be null");
        }
        long timestamp = updatedTimestamp != null ? updatedTimestamp : System.currentTimeMillis();
        int resolvedVersion = version != null ? version : DEFAULT_VERSION;
        return EntityMessage.<T>builder()
                .entityId(entityId)
                .entity(entity)
                .version(resolvedVersion)
                .operation(operation)
                .updatedTimestamp(timestamp)
                .build();
    }

    /**
     * Generates a topic id for an entity given the caller's service name and entity type.
     */
    public static TopicId getTopicID(String serviceName, String entityType) {
        // No validation: a null entity type still yields the name "mb_null" through string
        // concatenation, and an empty one yields "mb_".
        return TopicId.builder()
                .namespace(serviceName)
                .name(mbtPrefix + entityType)
                .build();
    }
}
