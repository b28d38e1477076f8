// Stand-in for the eventing facade library, which no registry serves: only what the message bus calls.
package org.jalrenor.eventing.facade;

import java.util.List;

/**
 * Sends messages to a topic; the application implements it and hands it to the message bus.
 */
public interface EventingFacade {

    void produce(List<Message> messages, TopicId topicId, PublishOptions options) throws Exception;
}
