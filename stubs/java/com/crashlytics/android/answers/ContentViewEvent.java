// Stand-in for Crashlytics Answers' ContentViewEvent: a builder holding a content name and custom attributes.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds name and attributes only for toString, which the Answers stub logs.
 */
public class ContentViewEvent {
    private String contentName;
    private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();

    public ContentViewEvent putContentName(String contentName) {
        this.contentName = contentName;
        return this;
    }

    public ContentViewEvent putCustomAttribute(String key, String value) {
        attributes.put(key, value);
        return this;
    }

    public ContentViewEvent putCustomAttribute(String key, Number value) {
        attributes.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return "ContentViewEvent{contentName=" + contentName + ", attributes=" + attributes + "}";
    }
}
