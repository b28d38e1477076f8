/*
 * Turns batches of typed entity messages into facade messages and hands each batch to the eventing
 * facade in one produce call on a single topic. Each public publish method picks the call override
 * or the instance default options. It then converts every message by serializing the entity to
 * bytes, wrapping it in an EventMessage and serializing that as the payload. Finally it derives
 * the topic from the service name and an entity type name. The tenant id is read once per batch
 * from the optional supplier, and every message gets an x-schema-version header. Instances are
 * created only through the nested Builder.
 */
package org.jalrenor.eventing.messagebus;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import org.jalrenor.eventing.facade.EventingFacade;
import org.jalrenor.eventing.facade.Message;
import org.jalrenor.eventing.facade.PublishOptions;
import org.jalrenor.eventing.facade.TopicId;

/**
 * Publishes entities to the message bus by adapting an application-provided {@link EventingFacade};
 * all messages of one call go to a single topic.
 */
public class MessageBusPublisher {

    private final EventingFacade facade;
    private final String serviceName;
    /**
     * Default options for calls that pass no override; never null after construction.
     */
    private final PublishOptions publishOptions;
    /**
     * Optional; when it is null, every message carries a null tenant id.
     */
    private final Supplier<String> tenantIdSupplier;

    private MessageBusPublisher(EventingFacade facade, String serviceName, PublishOptions publishOptions,
                                Supplier<String> tenantIdSupplier) {
        this.facade = Objects.requireNonNull(facade, "facade must not be null");
        this.serviceName = Objects.requireNonNull(serviceName, "serviceName must not be null");
        // Replacing a null default here lets later calls read options without null checks.
        this.publishOptions = publishOptions != null ? publishOptions : PublishOptions.defaults();
        this.tenantIdSupplier = tenantIdSupplier;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Publishes with each message keyed by its entity id and carrying only the default
     * schema-version header. Null or empty input returns before anything else, so the facade is
     * never called with an empty batch. Conversion runs before topic resolution, so a
     * serialization failure surfaces before the entity name is checked.
     */
    public <T> void publish(Collection<EntityMessage<T>> entityMessages,
                            PublishOptions publishOptionsOverride,
                            String entityTypeOverride) throws Exception {
        if (entityMessages == null || entityMessages.isEmpty()) {
            return;
        }
        // The override replaces the default entirely, with no merging; the same options drive
        // serialization and are passed to produce.
        PublishOptions effectiveOptions = publishOptionsOverride != null ? publishOptionsOverride : publishOptions;
        List<Message> facadeMessages = convertToFacadeMessages(entityMessages, effectiveOptions);
        // Example: serviceName "orders" with entities of class Invoice yields namespace "orders"
        // and topic name "mb_Invoice".
        TopicId topicId = MessageBusUtils.getTopicID(serviceName, resolveEntityName(entityMessages, entityTypeOverride));
        facade.produce(facadeMessages, topicId, effectiveOptions);
    }

    /**
     * Publishes entity messages with per-message options (key, headers).
     * This allows fine-grained control over each message's configuration.
     *
     * @param messagesWithOptions the collection of entity messages with their options
     * @param publishOptionsOverride optional publish options to override defaults
     * @param entityTypeOverride optional entity type to override auto-detection
     * @param <T> the entity type
     * @throws Exception if publishing fails
     */
    public <T> void publishWithMessageOptions(Collection<EntityMessageWithOptions<T>> messagesWithOptions,
                                               PublishOptions publishOptionsOverride,
                                               String entityTypeOverride) throws Exception {
        if (messagesWithOptions == null || messagesWithOptions.isEmpty()) {
            return;
        }
        PublishOptions effectiveOptions = publishOptionsOverride != null ? publishOptionsOverride : publishOptions;
        List<Message> facadeMessages = convertToFacadeMessagesWithOptions(messagesWithOptions, effectiveOptions);
        String entityTypeName = resolveEntityNameFromMessagesWithOptions(messagesWithOptions, entityTypeOverride);
        TopicId topicId = MessageBusUtils.getTopicID(serviceName, entityTypeName);
        facade.produce(facadeMessages, topicId, effectiveOptions);
    }

    private <T> List<Message> convertToFacadeMessages(Collection<EntityMessage<T>> entityMessages,
                                                      PublishOptions options) {
        List<Message> facadeMessages = new ArrayList<>(entityMessages.size());
        // Resolved once before the loop, so all messages in a batch share one tenant id even if
        // the supplier would return different values per call.
        String tenantId = resolveTenantId();
        for (EntityMessage<T> entityMessage : entityMessages) {
            // A zero or negative timestamp, such as an unset long field, becomes the current time
            // for the facade message, but the payload keeps the raw value because toEventMessage
            // copies the field unchanged.
            Instant timestamp = entityMessage.getUpdatedTimestamp() > 0
                    ? Instant.ofEpochMilli(entityMessage.getUpdatedTimestamp())
                    : Instant.now();
            // withSchemaVersion(null) gives a fresh map holding only x-schema-version=1.
            Message facadeMessage = Message.builder()
                    .payload(serializeToPayload(entityMessage, options))
                    .key(entityMessage.getEntityId())
                    .payloadVersion(entityMessage.getVersion())
                    .timestamp(timestamp)
                    .headers(withSchemaVersion(null))
                    .tenantId(tenantId)
                    .build();
            facadeMessages.add(facadeMessage);
        }
        return facadeMessages;
    }

    /**
     * Converts entity messages with options to facade messages, using per-message key and headers.
     *
     * @param messagesWithOptions collection of entity messages with their per-message options
     * @param options the call's publish options (override or default), used for serialization
     * @param <T> the entity type
     * @return list of facade messages ready to publish
     */
    private <T> List<Message> convertToFacadeMessagesWithOptions(
            Collection<EntityMessageWithOptions<T>> messagesWithOptions,
            PublishOptions options) {

        List<Message> facadeMessages = new ArrayList<>(messagesWithOptions.size());
        String tenantId = resolveTenantId();

        for (EntityMessageWithOptions<T> messageWithOptions : messagesWithOptions) {
            // Each wrapper must carry a message; a null one throws NullPointerException when its
            // timestamp is read below.
            EntityMessage<T> entityMessage = messageWithOptions.getMessage();
            MessageOptions messageOptions = messageWithOptions.getEffectiveOptions();

            // Use per-message key if provided, otherwise use empty string (no entity ID default)
            String messageKey = messageOptions.getKey() != null && !messageOptions.getKey().isEmpty()
                    ? messageOptions.getKey()
                    : "";

            // Merge per-message headers with schema version
            Map<String, String> headers = withSchemaVersion(messageOptions.getHeaders());

            // Same fallback to the current time as in convertToFacadeMessages for non-positive
            // timestamps.
            Instant timestamp = entityMessage.getUpdatedTimestamp() > 0
                    ? Instant.ofEpochMilli(entityMessage.getUpdatedTimestamp())
                    : Instant.now();

            // Unlike publish, the key never falls back to the entity id, and the payload is
            // serialized with the call-level options rather than anything from the per-message
            // options.
            Message facadeMessage = Message.builder()
                    .payload(serializeToPayload(entityMessage, options))
                    .key(messageKey)
                    .payloadVersion(entityMessage.getVersion())
                    .timestamp(timestamp)
                    .headers(headers)
                    .tenantId(tenantId)
                    .build();
            facadeMessages.add(facadeMessage);
        }
        return facadeMessages;
    }

    /**
     * The entity is effectively serialized twice: first to bytes stored in EventMessage, then the
     * whole EventMessage. With a plain ObjectMapper, that byte array appears in the payload as
     * Base64 text.
     */
    private <T> byte[] serializeToPayload(EntityMessage<T> entityMessage, PublishOptions options) {
        try {
            EventMessage eventMessage = toEventMessage(entityMessage, options);
            return serializeObject(eventMessage, options);
        } catch (Exception e) {
            // Wrapping as unchecked lets the conversion loops call this without throws clauses.
            // One failing message aborts the whole batch before anything is produced.
            throw new IllegalStateException("Failed to serialize EntityMessage: " + e.getMessage(), e);
        }
    }

    private <T> EventMessage toEventMessage(EntityMessage<T> entityMessage, PublishOptions options) throws Exception {
        // A null entity is passed to the serializer as is; with a plain ObjectMapper it becomes
        // the bytes of the JSON literal null.
        byte[] entityBytes = serializeObject(entityMessage.getEntity(), options);
        return EventMessage.builder()
                .entityId(entityMessage.getEntityId())
                .entity(entityBytes)
                .version(entityMessage.getVersion())
                .operation(entityMessage.getOperation())
                .updatedTimestamp(entityMessage.getUpdatedTimestamp())
                .build();
    }

    private byte[] serializeObject(Object value, PublishOptions options) throws Exception {
        // jsonUtils takes precedence over objectMapper when both are set.
        if (options.getJsonUtils() != null) {
            return options.getJsonUtils().valueToByteArray(value);
        }
        // Without either, a fresh default ObjectMapper is created per call, so custom modules or
        // settings apply only if the options supply a mapper.
        ObjectMapper mapper = options.getObjectMapper() != null ? options.getObjectMapper() : new ObjectMapper();
        return mapper.writeValueAsBytes(value);
    }

    /**
     * The override wins unless it is null or blank. Otherwise the simple class name of the first
     * non-null entity is used, so a mixed batch goes to the topic of whichever type comes first in
     * iteration order. Example: Invoice then Refund entities publish to mb_Invoice.
     */
    private <T> String resolveEntityName(Collection<EntityMessage<T>> entityMessages, String entityTypeOverride) {
        if (entityTypeOverride != null && !entityTypeOverride.isBlank()) {
            return entityTypeOverride;
        }
        for (EntityMessage<T> entityMessage : entityMessages) {
            if (entityMessage != null && entityMessage.getEntity() != null) {
                return entityMessage.getEntity().getClass().getSimpleName();
            }
        }
        // Reached when no message in the batch has an entity and no usable override was given.
        throw new IllegalStateException("Unable to resolve entity name. Provide entityName explicitly or ensure messages contain entities.");
    }

    private <T> String resolveEntityNameFromMessagesWithOptions(
            Collection<EntityMessageWithOptions<T>> messagesWithOptions,
            String entityTypeOverride) {
        if (entityTypeOverride != null && !entityTypeOverride.isBlank()) {
            return entityTypeOverride;
        }
        // Wrappers with a null message are skipped here, matching resolveEntityName's skipping of
        // null messages.
        for (EntityMessageWithOptions<T> messageWithOptions : messagesWithOptions) {
            EntityMessage<T> entityMessage = messageWithOptions.getMessage();
            if (entityMessage != null && entityMessage.getEntity() != null) {
                return entityMessage.getEntity().getClass().getSimpleName();
            }
        }
        throw new IllegalStateException("Unable to resolve entity name. Provide entityName explicitly or ensure messages contain entities.");
    }

    private String resolveTenantId() {
        // Returns null when no supplier was configured; a null returned by the supplier is passed
        // through unchanged.
        return tenantIdSupplier != null ? tenantIdSupplier.get() : null;
    }

    private Map<String, String> withSchemaVersion(Map<String, String> headers) {
        // Copying means the caller's header map is not modified.
        Map<String, String> result = headers != null ? new HashMap<>(headers) : new HashMap<>();
        // An existing x-schema-version, whatever its value, is kept; only a missing one becomes
        // "1". Example: {trace=abc} becomes {trace=abc, x-schema-version=1}.
        if (!result.containsKey("x-schema-version")) {
            result.put("x-schema-version", "1");
        }
        return result;
    }

    /**
     * Builder for {@link MessageBusPublisher}.
     */
    public static final class Builder {
        private EventingFacade facade;
        private String serviceName;
        private PublishOptions publishOptions;
        private Supplier<String> tenantIdSupplier;

        public Builder facade(EventingFacade facade) {
            this.facade = facade;
            return this;
        }

        public Builder serviceName(String serviceName) {
            this.serviceName = serviceName;
            return this;
        }

        public Builder publishOptions(PublishOptions publishOptions) {
            this.publishOptions = publishOptions;
            return this;
        }

        public Builder tenantIdSupplier(Supplier<String> tenantIdSupplier) {
            this.tenantIdSupplier = tenantIdSupplier;
            return this;
        }

        /**
         * Nothing is validated in the setters; a missing facade or serviceName throws
         * NullPointerException only here, from the constructor.
         */
        public MessageBusPublisher build() {
            return new MessageBusPublisher(facade, serviceName, publishOptions, tenantIdSupplier);
        }
    }
}
