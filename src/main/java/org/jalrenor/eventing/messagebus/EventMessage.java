/*
 * Wire form of an entity message: the entity arrives as already-serialized bytes, and the whole
 * object is then serialized again as the published payload.
 */
package org.jalrenor.eventing.messagebus;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class EventMessage {

    private String entityId;
    private long updatedTimestamp;
    private byte[] entity;
    private int version;

    /**
     * Jackson writes and reads this field under the plural key "operations", not "operation".
     */
    @JsonProperty("operations")
    private Operation operation;

}
