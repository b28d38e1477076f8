/*
 * Runs the message bus end to end with a facade that prints each produce call instead of sending
 * it. main builds a publisher for the namespace billing and tenant tenant-42. It publishes two
 * invoices in one batch with plain publish, then one invoice with per-message options. The printed
 * output therefore shows the default keys and headers beside the caller-chosen ones.
 */
package org.jalrenor.eventing.messagebus.example;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.jalrenor.eventing.facade.EventingFacade;
import org.jalrenor.eventing.facade.Message;
import org.jalrenor.eventing.messagebus.EntityMessageWithOptions;
import org.jalrenor.eventing.messagebus.MessageBusPublisher;
import org.jalrenor.eventing.messagebus.MessageBusUtils;
import org.jalrenor.eventing.messagebus.MessageOptions;
import org.jalrenor.eventing.messagebus.Operation;

/**
 * The application's part: a facade that prints what it is asked to produce, and a publisher that
 * sends invoices through it.
 */
public class MessageBusExample {

    /** The application's own entity type; its class name names the topic. */
    public record Invoice(String number, long amountCents) {
    }

    public static void main(String[] args) throws Exception {
        // Prints the topic as namespace/name, then each message's metadata and its payload decoded
        // as UTF-8 JSON text.
        EventingFacade printingFacade = (messages, topicId, options) -> {
            System.out.println("produce to " + topicId.getNamespace() + "/" + topicId.getName());
            for (Message message : messages) {
                System.out.println("  key=" + message.getKey() + " headers=" + message.getHeaders()
                        + " tenant=" + message.getTenantId() + " timestamp=" + message.getTimestamp()
                        + " payloadVersion=" + message.getPayloadVersion());
                System.out.println("  payload=" + new String(message.getPayload(), StandardCharsets.UTF_8));
            }
        };
        MessageBusPublisher publisher = MessageBusPublisher.builder()
                .facade(printingFacade)
                .serviceName("billing")
                .tenantIdSupplier(() -> "tenant-42")
                .build();

        // Both invoices go to billing/mb_Invoice in one produce call. INV-1 gets the default
        // version 1 and INV-2 version 2, and the null timestamps become the current time.
        publisher.publish(List.of(
                MessageBusUtils.createMessage("INV-1", new Invoice("INV-1", 1250), Operation.CREATE, null, null),
                MessageBusUtils.createMessage("INV-2", new Invoice("INV-2", 990), Operation.UPDATE, 2, null)),
                null, null);

        // This key replaces the default empty key, and the schema version header is added next to
        // x-source.
        MessageOptions options = MessageOptions.builder()
                .key("customer-7")
                .headers(Map.of("x-source", "example"))
                .build();
        // The DELETE message still carries its entity, because with no override the topic name is
        // taken from the entity's class.
        publisher.publishWithMessageOptions(List.of(new EntityMessageWithOptions<>(
                MessageBusUtils.createMessage("INV-3", new Invoice("INV-3", 400), Operation.DELETE, null, null),
                options)), null, null);
    }
}
