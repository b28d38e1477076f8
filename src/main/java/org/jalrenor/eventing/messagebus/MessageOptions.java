package org.jalrenor.eventing.messagebus;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Per-message key and headers for publishWithMessageOptions; unset values leave the publisher's
 * defaults (an empty key, only the schema version header).
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class MessageOptions {
    private String key;
    private Map<String, String> headers;

    /**
     * Both fields stay null, so every publisher default applies.
     */
    public static MessageOptions defaults() {
        return new MessageOptions();
    }
}
