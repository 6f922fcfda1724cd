// Stand-in for firebase-encoders-json's JsonDataEncoderBuilder: the encoders it registers.
package com.google.firebase.encoders.json;

import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ValueEncoder;

import java.util.HashMap;
import java.util.Map;

public final class JsonDataEncoderBuilder {
    public final Map<Class<?>, ObjectEncoder<?>> objectEncoders = new HashMap<>();
    /**
     * Empty; the library preregisters String, Boolean and Date.
     */
    public final Map<Class<?>, ValueEncoder<?>> valueEncoders = new HashMap<>();
    public ObjectEncoder<Object> fallbackEncoder;
    public boolean ignoreNullValues;
}
