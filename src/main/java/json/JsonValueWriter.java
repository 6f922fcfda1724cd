/*
 * Streams arbitrary objects as JSON through an Android JsonWriter, acting as both the object
 * context and the value context that Firebase encoders call back into. write picks a branch by
 * type. null, numbers, booleans, strings, base64 byte arrays, arrays, collections, maps and enum
 * names are written directly; classes with a value encoder write a scalar; everything else becomes
 * an object filled by its object encoder or by the fallback. nested() opens a child context on the
 * same JsonWriter. The parent closes that child lazily before its next write, name or finish, so
 * encoders never close nested objects themselves.
 */
package json;

import android.util.Base64;
import android.util.JsonWriter;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * Writes values as JSON: plain values directly, other objects through the registered encoders,
 * which write their fields back through this context, and the fallback for the rest.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class JsonValueWriter implements ObjectEncoderContext, ValueEncoderContext {
    // Shared with every child made by nested(), so all contexts write into one stream in order.
    public final JsonWriter writer;
    private final Map<Class<?>, ObjectEncoder<?>> objectEncoders;
    private final Map<Class<?>, ValueEncoder<?>> valueEncoders;
    private final ObjectEncoder<Object> fallbackEncoder;
    private final boolean ignoreNullValues;
    // The object opened by nested(), closed before this context writes anything else.
    private JsonValueWriter child;

    public JsonValueWriter(Writer writer, Map<Class<?>, ObjectEncoder<?>> objectEncoders,
            Map<Class<?>, ValueEncoder<?>> valueEncoders, ObjectEncoder<Object> fallbackEncoder,
            boolean ignoreNullValues) {
        this(new JsonWriter(writer), objectEncoders, valueEncoders, fallbackEncoder, ignoreNullValues);
    }

    private JsonValueWriter(JsonWriter writer, Map<Class<?>, ObjectEncoder<?>> objectEncoders,
            Map<Class<?>, ValueEncoder<?>> valueEncoders, ObjectEncoder<Object> fallbackEncoder,
            boolean ignoreNullValues) {
        this.writer = writer;
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
        this.ignoreNullValues = ignoreNullValues;
    }

    /**
     * inline writes an encoded object's fields into the object that is open, without braces.
     */
    public JsonValueWriter write(Object o, boolean inline) throws IOException {
        // Any nested object still open must be closed first, or this value would land inside it.
        closeChild();
        if (o == null) {
            writer.nullValue();
        } else if (o instanceof Number) {
            writer.value((Number) o);
        } else if (o instanceof Boolean) {
            writer.value((Boolean) o);
        } else if (o instanceof String) {
            writer.value((String) o);
        } else if (o instanceof byte[]) {
            // byte[] is tested before the general array branch, so it becomes one base64 string;
            // {1} gives "AQ==", not an array of numbers.
            writer.value(Base64.encodeToString((byte[]) o, Base64.NO_WRAP));
        } else if (o.getClass().isArray()) {
            writer.beginArray();
            for (int i = 0; i < Array.getLength(o); i++) {
                write(Array.get(o, i), false);
            }
            writer.endArray();
        } else if (o instanceof Collection) {
            writer.beginArray();
            for (Object element : (Collection<?>) o) {
                write(element, false);
            }
            writer.endArray();
        } else if (o instanceof Map) {
            writer.beginObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) o).entrySet()) {
                // Keys go through String.valueOf, so a null or non-string key is written as its
                // text. Values go through add, so ignoreNullValues also drops null map values.
                add(String.valueOf(entry.getKey()), entry.getValue());
            }
            writer.endObject();
        } else if (o instanceof Enum) {
            writer.value(((Enum<?>) o).name());
        } else if (valueEncoders.containsKey(o.getClass())) {
            ((ValueEncoder) valueEncoders.get(o.getClass())).encode(o, this);
        } else {
            // Both maps are looked up by exact class, so a subclass of a registered type falls
            // through to the fallback encoder.
            ObjectEncoder encoder = objectEncoders.get(o.getClass());
            if (!inline) {
                writer.beginObject();
            }
            (encoder != null ? encoder : fallbackEncoder).encode(o, this);
            // The encoder may have left a nested() child open as its last field, so that child is
            // closed here, before this object's own endObject.
            closeChild();
            if (!inline) {
                writer.endObject();
            }
        }
        return this;
    }

    public void finish() throws IOException {
        // Any dangling nested object is closed before flushing; without this the output would lack
        // its closing braces.
        closeChild();
        writer.flush();
    }

    private void closeChild() throws IOException {
        if (child != null) {
            // Closing recurses first, so a chain of nested() calls is closed innermost first, with
            // one endObject per level.
            child.closeChild();
            child = null;
            writer.endObject();
        }
    }

    private JsonValueWriter name(String name) throws IOException {
        // Naming a field also ends any open nested object, so the name goes to the enclosing
        // object.
        closeChild();
        writer.name(name);
        return this;
    }

    @Override
    public ObjectEncoderContext add(String name, Object o) throws IOException {
        // With ignoreNullValues the name is not written either, so the key is omitted entirely;
        // otherwise the value is written as JSON null.
        if (o == null && ignoreNullValues) {
            return this;
        }
        return name(name).write(o, false);
    }

    @Override
    public ObjectEncoderContext add(String name, double v) throws IOException {
        // The primitive overloads skip write and the encoder maps and go straight to the
        // JsonWriter.
        name(name).writer.value(v);
        return this;
    }

    @Override
    public ObjectEncoderContext add(String name, int v) throws IOException {
        name(name).writer.value(v);
        return this;
    }

    @Override
    public ObjectEncoderContext add(String name, long v) throws IOException {
        name(name).writer.value(v);
        return this;
    }

    @Override
    public ObjectEncoderContext add(String name, boolean v) throws IOException {
        name(name).writer.value(v);
        return this;
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor field, Object o) throws IOException {
        return add(field.getName(), o);
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor field, float v) throws IOException {
        // float is widened to double first, so the JSON shows the double's digits: 0.1f prints as
        // 0.10000000149011612.
        return add(field.getName(), (double) v);
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor field, double v) throws IOException {
        return add(field.getName(), v);
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor field, int v) throws IOException {
        return add(field.getName(), v);
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor field, long v) throws IOException {
        return add(field.getName(), v);
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor field, boolean v) throws IOException {
        return add(field.getName(), v);
    }

    @Override
    public ObjectEncoderContext inline(Object o) throws IOException {
        return write(o, true);
    }

    @Override
    public ObjectEncoderContext nested(String name) throws IOException {
        // The object opened here is ended by this context's closeChild, not by the returned child,
        // which only writes fields.
        name(name).writer.beginObject();
        // The child shares the writer and settings but starts with no child of its own. The
        // parent's reference is replaced, so any earlier child must already be closed, and name()
        // above ensures that.
        child = new JsonValueWriter(writer, objectEncoders, valueEncoders, fallbackEncoder, ignoreNullValues);
        return child;
    }

    @Override
    public ObjectEncoderContext nested(FieldDescriptor field) throws IOException {
        return nested(field.getName());
    }

    @Override
    public ValueEncoderContext add(String value) throws IOException {
        return write(value, false);
    }

    @Override
    public ValueEncoderContext add(float value) throws IOException {
        return write((double) value, false);
    }

    @Override
    public ValueEncoderContext add(double value) throws IOException {
        return write(value, false);
    }

    @Override
    public ValueEncoderContext add(int value) throws IOException {
        return write(value, false);
    }

    @Override
    public ValueEncoderContext add(long value) throws IOException {
        return write(value, false);
    }

    @Override
    public ValueEncoderContext add(boolean value) throws IOException {
        return write(value, false);
    }

    @Override
    public ValueEncoderContext add(byte[] bytes) throws IOException {
        return write(bytes, false);
    }
}
