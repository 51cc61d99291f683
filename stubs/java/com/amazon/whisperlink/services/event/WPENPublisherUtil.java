// Stand-in for the platform core's event publisher: keeps the properties each publisher has
// published, where a caller can read them.
package com.amazon.whisperlink.services.event;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.event.Property;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WPENPublisherUtil {
    private static final Map<String, Map<String, String>> PUBLISHED = new HashMap<String, Map<String, String>>();

    public static synchronized void registerProperties(Description publisher, List<Property> properties) {
        PUBLISHED.put(publisher.getSid(), new LinkedHashMap<String, String>());
        propertiesChanged(publisher, properties);
    }

    public static synchronized void propertiesChanged(Description publisher, List<Property> properties) {
        Map<String, String> values = PUBLISHED.get(publisher.getSid());
        if (values == null) {
            return;
        }
        for (Property property : properties) {
            values.put(property.getName(), property.getValue());
        }
    }

    public static synchronized void deregisterAllProperties(Description publisher) {
        PUBLISHED.remove(publisher.getSid());
    }

    /** The properties published under the service id, or null when none are registered. */
    public static synchronized Map<String, String> getProperties(String sid) {
        Map<String, String> values = PUBLISHED.get(sid);
        return values == null ? null : new LinkedHashMap<String, String>(values);
    }
}
