package org.jalrenor.eventing.messagebus;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Wrapper class that combines an EntityMessage with MessageOptions for publishing.
 * Allows per-message configuration of key and headers.
 *
 * @param <T> the type of the entity being published
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class EntityMessageWithOptions<T> {
    private EntityMessage<T> message;
    private MessageOptions options;

    /**
     * Returns the effective options for this message. If no options are specified,
     * returns default MessageOptions instance.
     *
     * @return MessageOptions to use for this message (never null)
     */
    public MessageOptions getEffectiveOptions() {
        // Null options fall back to MessageOptions.defaults(), so callers can leave options unset
        // per message.
        return options != null ? options : MessageOptions.defaults();
    }
}
