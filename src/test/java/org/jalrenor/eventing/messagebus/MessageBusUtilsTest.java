/*
 * Checks the two static helpers of MessageBusUtils. createMessage copies its arguments into an
 * EntityMessage, fills a null version with 1 and a null timestamp with the current time, and
 * throws IllegalArgumentException on a null entity or operation. getTopicID puts the service name
 * in the namespace and prefixes the entity type with mb_.
 */
package org.jalrenor.eventing.messagebus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.jalrenor.eventing.facade.TopicId;
import org.junit.jupiter.api.Test;

class MessageBusUtilsTest {

    @Test
    void createMessageKeepsGivenValuesAndDefaultsVersionAndTimestamp() {
        Object entity = "order";
        EntityMessage<Object> given = MessageBusUtils.createMessage("id-1", entity, Operation.UPDATE, 3, 42L);
        assertEquals("id-1", given.getEntityId());
        // assertSame shows the entity is kept as the same object, not copied.
        assertSame(entity, given.getEntity());
        assertEquals(Operation.UPDATE, given.getOperation());
        assertEquals(3, given.getVersion());
        assertEquals(42L, given.getUpdatedTimestamp());

        // The exact time cannot be known, so the defaulted timestamp is checked to fall between
        // readings taken before and after the call.
        long before = System.currentTimeMillis();
        EntityMessage<Object> defaulted = MessageBusUtils.createMessage("id-2", entity, Operation.CREATE, null, null);
        assertEquals(1, defaulted.getVersion());
        assertTrue(defaulted.getUpdatedTimestamp() >= before
                && defaulted.getUpdatedTimestamp() <= System.currentTimeMillis());
    }

    @Test
    void createMessageRejectsNullEntityAndNullOperation() {
        assertThrows(IllegalArgumentException.class,
                () -> MessageBusUtils.createMessage("id", null, Operation.CREATE, null, null));
        assertThrows(IllegalArgumentException.class,
                () -> MessageBusUtils.createMessage("id", "order", null, null, null));
    }

    @Test
    void topicIsServiceNamespaceAndPrefixedEntityType() {
        TopicId topicId = MessageBusUtils.getTopicID("billing", "Invoice");
        assertEquals("billing", topicId.getNamespace());
        assertEquals("mb_Invoice", topicId.getName());
    }
}
