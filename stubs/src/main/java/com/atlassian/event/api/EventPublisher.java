// Stand-in for Confluence's own type: only what the plugins of this project call.
package com.atlassian.event.api;

public interface EventPublisher {
    void publish(Object event);

    void register(Object listener);

    void unregister(Object listener);
}
