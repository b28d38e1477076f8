/*
 * Mutable holder, with Lombok-generated accessors and builder, that pairs a typed entity with its
 * id, version, operation and millisecond update timestamp.
 */
package org.jalrenor.eventing.messagebus;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class EntityMessage<T> {

    private String entityId;
    private long updatedTimestamp;
    private T entity;
    private int version;
    private Operation operation;

}
