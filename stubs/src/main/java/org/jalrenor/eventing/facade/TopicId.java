// Stand-in for the eventing facade library, which no registry serves: only what the message bus calls.
package org.jalrenor.eventing.facade;

import lombok.Builder;
import lombok.Value;

/**
 * A topic, named within a namespace.
 */
@Value
@Builder
public class TopicId {
    String namespace;
    String name;
}
