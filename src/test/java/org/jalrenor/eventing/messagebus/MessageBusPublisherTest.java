/*
 * Checks MessageBusPublisher against a recording EventingFacade lambda that stores each produce
 * call in a list instead of sending anything. Each test publishes a batch, then inspects the
 * captured messages, topic and options. The tests cover the topic name, taken from the entity's
 * class or from a non-blank override, and the JSON envelope around the entity. They also cover
 * default keys and headers, per-message options, the timestamp fallback, the choice of serializer,
 * and batches that must produce nothing. JUnit builds a new instance for each test, so the calls
 * list starts empty every time.
 */
package org.jalrenor.eventing.messagebus;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.jalrenor.eventing.facade.EventingFacade;
import org.jalrenor.eventing.facade.JsonUtils;
import org.jalrenor.eventing.facade.Message;
import org.jalrenor.eventing.facade.PublishOptions;
import org.jalrenor.eventing.facade.TopicId;
import org.junit.jupiter.api.Test;

class MessageBusPublisherTest {

    /**
     * Its simple class name, Order, is what turns into the topic name mb_Order in the tests below.
     */
    record Order(String id, int quantity) {
    }

    /** An entity Jackson cannot serialize: no properties, and FAIL_ON_EMPTY_BEANS is on by default. */
    static class Unserializable {
    }

    /**
     * One captured produce invocation, holding the exact arguments the publisher passed, so a test
     * can check the options by identity.
     */
    record Call(List<Message> messages, TopicId topicId, PublishOptions options) {
    }

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Filled only by recordingFacade; a test reads calls.get(0) for its first publish and
     * calls.get(1) for its second.
     */
    private final List<Call> calls = new ArrayList<>();
    private final EventingFacade recordingFacade = (messages, topicId, options) ->
            calls.add(new Call(messages, topicId, options));

    /**
     * The service name shop becomes the topic namespace, and every message gets tenant-1 from the
     * supplier; options is the publisher-level default that a per-call argument can replace.
     */
    private MessageBusPublisher publisher(PublishOptions options) {
        return MessageBusPublisher.builder()
                .facade(recordingFacade)
                .serviceName("shop")
                .publishOptions(options)
                .tenantIdSupplier(() -> "tenant-1")
                .build();
    }

    /**
     * A null version lets createMessage default it to 1, which the envelope check in the batch
     * test expects.
     */
    private static EntityMessage<Object> message(String id, Object entity, long timestamp) {
        return MessageBusUtils.createMessage(id, entity, Operation.CREATE, null, timestamp);
    }

    /**
     * Parses the payload bytes as JSON so tests can read single envelope fields.
     */
    private static JsonNode payload(Message message) throws Exception {
        return MAPPER.readTree(message.getPayload());
    }

    @Test
    void buildRequiresFacadeAndServiceName() {
        // Building without a facade or without a service name throws NullPointerException.
        assertThrows(NullPointerException.class,
                () -> MessageBusPublisher.builder().serviceName("shop").build());
        assertThrows(NullPointerException.class,
                () -> MessageBusPublisher.builder().facade(recordingFacade).build());
    }

    @Test
    void publishSendsBatchToEntityTopicWithEnvelopePayload() throws Exception {
        Order first = new Order("o-1", 2);
        // The two nulls are the per-call options and the entity type override; with neither, the
        // topic name comes from the entity class.
        publisher(null).publish(List.of(message("o-1", first, 1000L), message("o-2", new Order("o-2", 5), 2000L)),
                null, null);

        assertEquals(1, calls.size());
        Call call = calls.get(0);
        assertEquals("shop", call.topicId().getNamespace());
        assertEquals("mb_Order", call.topicId().getName());
        assertEquals(List.of("o-1", "o-2"), call.messages().stream().map(Message::getKey).toList());
        Message sent = call.messages().get(0);
        // Plain publish keys each message by its entity id and sends the schema version as the
        // only header.
        assertEquals(Map.of("x-schema-version", "1"), sent.getHeaders());
        assertEquals("tenant-1", sent.getTenantId());
        assertEquals(1000L, sent.getTimestamp().toEpochMilli());
        JsonNode payload = payload(sent);
        assertEquals("o-1", payload.get("entityId").asText());
        assertEquals(1, payload.get("version").asInt());
        assertEquals("CREATE", payload.get("operations").asText());
        // Jackson writes a byte array as base64 text, so decoding the entity field must give back
        // the default-mapper bytes of the Order.
        assertArrayEquals(MAPPER.writeValueAsBytes(first), Base64.getDecoder().decode(payload.get("entity").asText()));
    }

    @Test
    void publishWithMessageOptionsSendsPerMessageKeyAndHeaders() throws Exception {
        MessageOptions options = MessageOptions.builder().key("k-1").headers(Map.of("x-trace", "t")).build();
        publisher(null).publishWithMessageOptions(
                List.of(new EntityMessageWithOptions<>(message("o-1", new Order("o-1", 1), 1000L), options)), null, null);

        Message sent = calls.get(0).messages().get(0);
        assertEquals("k-1", sent.getKey());
        // Caller headers are kept, and the schema version header is added beside them.
        assertEquals(Map.of("x-trace", "t", "x-schema-version", "1"), sent.getHeaders());
        assertEquals("mb_Order", calls.get(0).topicId().getName());
    }

    @Test
    void publishWithMessageOptionsDefaultsKeyAndKeepsCallerSchemaVersion() throws Exception {
        // A caller's x-schema-version of 2 is kept and not overwritten with 1.
        MessageOptions noKey = MessageOptions.builder().headers(Map.of("x-schema-version", "2")).build();
        publisher(null).publishWithMessageOptions(List.of(
                new EntityMessageWithOptions<>(message("o-1", new Order("o-1", 1), 1000L), noKey),
                new EntityMessageWithOptions<>(message("o-2", new Order("o-2", 1), 1000L), null)), null, null);

        List<Message> sent = calls.get(0).messages();
        // Unlike plain publish, this path keys by an empty string, not the entity id, when the
        // options carry no key or are null; null options still get the schema version 1 header.
        assertEquals("", sent.get(0).getKey());
        assertEquals(Map.of("x-schema-version", "2"), sent.get(0).getHeaders());
        assertEquals("", sent.get(1).getKey());
        assertEquals(Map.of("x-schema-version", "1"), sent.get(1).getHeaders());
    }

    @Test
    void publishOfNothingCallsNoFacade() throws Exception {
        // A null batch and an empty batch both return without calling the facade.
        publisher(null).publish(null, null, null);
        publisher(null).publish(List.of(), null, null);
        assertTrue(calls.isEmpty());
    }

    @Test
    void entityTypeOverrideNamesTopicUnlessBlank() throws Exception {
        MessageBusPublisher publisher = publisher(null);
        publisher.publish(List.of(message("o-1", new Order("o-1", 1), 1000L)), null, "Purchase");
        // A whitespace-only override counts as blank, so the second topic falls back to the entity
        // class name.
        publisher.publish(List.of(message("o-1", new Order("o-1", 1), 1000L)), null, "  ");
        assertEquals("mb_Purchase", calls.get(0).topicId().getName());
        assertEquals("mb_Order", calls.get(1).topicId().getName());
    }

    @Test
    void batchWithoutEntitiesOrOverrideIsRejected() {
        // Without an entity there is no class to name the topic, and with no override the publish
        // throws before any produce call.
        EntityMessage<Object> noEntity = EntityMessage.builder().entityId("o-1").operation(Operation.DELETE).build();
        assertThrows(IllegalStateException.class, () -> publisher(null).publish(List.of(noEntity), null, null));
        assertTrue(calls.isEmpty());
    }

    @Test
    void zeroTimestampGivesFacadeTheCurrentTimeButPayloadKeepsZero() throws Exception {
        long before = System.currentTimeMillis();
        // With a zero timestamp, the facade Message gets a time no earlier than before, while the
        // envelope's updatedTimestamp stays 0.
        publisher(null).publish(List.of(message("o-1", new Order("o-1", 1), 0L)), null, null);

        Message sent = calls.get(0).messages().get(0);
        assertTrue(sent.getTimestamp().toEpochMilli() >= before);
        assertEquals(0L, payload(sent).get("updatedTimestamp").asLong());
    }

    @Test
    void publishOptionsChooseSerialization() throws Exception {
        // UPPER_CAMEL_CASE turns the envelope field entityId into EntityId, which shows which
        // mapper wrote the payload.
        ObjectMapper upperCamel = new ObjectMapper().setPropertyNamingStrategy(PropertyNamingStrategies.UPPER_CAMEL_CASE);
        PublishOptions mapperOnly = PublishOptions.builder().objectMapper(upperCamel).build();
        PublishOptions jsonUtilsWins = PublishOptions.builder()
                .objectMapper(upperCamel).jsonUtils(new JsonUtils(new ObjectMapper())).build();
        MessageBusPublisher publisher = publisher(mapperOnly);
        List<EntityMessage<Object>> batch = List.of(message("o-1", new Order("o-1", 1), 1000L));

        publisher.publish(batch, null, null);
        // The per-call options replace the publisher's and reach the facade as the same object.
        // Their JsonUtils, wrapping a default mapper, wins over their upper-camel mapper, so
        // entityId keeps its lower-camel name.
        publisher.publish(batch, jsonUtilsWins, null);

        assertTrue(payload(calls.get(0).messages().get(0)).has("EntityId"));
        assertSame(jsonUtilsWins, calls.get(1).options());
        assertTrue(payload(calls.get(1).messages().get(0)).has("entityId"));
    }

    @Test
    void serializationFailureIsRejectedBeforeTheFacade() {
        // A serialization failure is raised as IllegalStateException, and nothing is produced.
        assertThrows(IllegalStateException.class, () -> publisher(null).publish(
                List.of(message("u-1", new Unserializable(), 1000L)), null, null));
        assertTrue(calls.isEmpty());
    }
}
