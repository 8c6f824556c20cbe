// Stand-in for the host SDK (space.sdk.core): lays out the @StrutElement fields of a structure,
// in declaration order and in the byte order of its @Strut, and reads them back from bytes.
package space.sdk.core.entities.strut;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class StrutInterface<T> {

    private int size;

    private ByteBuffer buffer;

    public int calcSize() throws IllegalAccessException {
        size = 0;
        for (Field f : elements()) {
            Class<?> type = f.getType();
            StrutElement element = f.getAnnotation(StrutElement.class);
            if (type.isArray()) {
                size += width(type.getComponentType()) * element.size();
            } else if (StrutInterface.class.isAssignableFrom(type)) {
                size += ((StrutInterface<?>) f.get(this)).calcSize();
            } else if (List.class.isAssignableFrom(type)) {
                List<?> list = (List<?>) f.get(this);
                for (int i = 0; i < count(element); i++) {
                    size += ((StrutInterface<?>) list.get(i)).calcSize();
                }
            } else {
                size += width(type);
            }
        }
        return size;
    }

    public int getSize() {
        return size;
    }

    public void init() throws IllegalAccessException {
        buildBuffer();
    }

    /** Sizes, allocates and fills the buffer from the current field values. */
    public void buildBuffer() throws IllegalAccessException {
        buffer = ByteBuffer.allocate(calcSize());
        write(buffer);
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public byte[] getArray() {
        return buffer.array();
    }

    /** Fills the instance from the bytes and keeps them as its buffer; null when they are too short. */
    public static StrutInterface<?> fromArray(StrutInterface<?> instance, byte[] bytes) {
        try {
            ByteBuffer in = ByteBuffer.wrap(bytes);
            instance.read(in);
            instance.size = in.position();
            instance.buffer = ByteBuffer.wrap(bytes);
            return instance;
        } catch (RuntimeException | ReflectiveOperationException e) {
            return null;
        }
    }

    private List<Field> elements() {
        List<Field> fields = new ArrayList<>();
        for (Field f : getClass().getDeclaredFields()) {
            if (f.isAnnotationPresent(StrutElement.class)) {
                fields.add(f);
            }
        }
        return fields;
    }

    private int count(StrutElement element) throws IllegalAccessException {
        try {
            return ((Number) getClass().getField(element.basedOnField()).get(this)).intValue();
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static int width(Class<?> type) {
        if (type == byte.class) {
            return 1;
        } else if (type == short.class) {
            return 2;
        } else if (type == long.class) {
            return 8;
        }
        return 4; // int, float
    }

    private java.nio.ByteOrder order() {
        return getClass().getAnnotation(Strut.class).byteOrder().order;
    }

    private void write(ByteBuffer out) throws IllegalAccessException {
        java.nio.ByteOrder outer = out.order();
        out.order(order());
        for (Field f : elements()) {
            Class<?> type = f.getType();
            Object value = f.get(this);
            StrutElement element = f.getAnnotation(StrutElement.class);
            if (type == byte.class) {
                out.put((byte) value);
            } else if (type == short.class) {
                out.putShort((short) value);
            } else if (type == int.class) {
                out.putInt((int) value);
            } else if (type == long.class) {
                out.putLong((long) value);
            } else if (type == float.class) {
                out.putFloat((float) value);
            } else if (type == byte[].class) {
                out.put(Arrays.copyOf((byte[]) value, element.size()));
            } else if (type == float[].class) {
                for (float v : Arrays.copyOf((float[]) value, element.size())) {
                    out.putFloat(v);
                }
            } else if (StrutInterface.class.isAssignableFrom(type)) {
                ((StrutInterface<?>) value).write(out);
            } else if (List.class.isAssignableFrom(type)) {
                for (int i = 0; i < count(element); i++) {
                    ((StrutInterface<?>) ((List<?>) value).get(i)).write(out);
                }
            }
        }
        out.order(outer);
    }

    private void read(ByteBuffer in) throws ReflectiveOperationException {
        java.nio.ByteOrder outer = in.order();
        in.order(order());
        for (Field f : elements()) {
            Class<?> type = f.getType();
            StrutElement element = f.getAnnotation(StrutElement.class);
            if (type == byte.class) {
                f.setByte(this, in.get());
            } else if (type == short.class) {
                f.setShort(this, in.getShort());
            } else if (type == int.class) {
                f.setInt(this, in.getInt());
            } else if (type == long.class) {
                f.setLong(this, in.getLong());
            } else if (type == float.class) {
                f.setFloat(this, in.getFloat());
            } else if (type == byte[].class) {
                byte[] bytes = new byte[element.size()];
                in.get(bytes);
                f.set(this, bytes);
            } else if (type == float[].class) {
                float[] floats = new float[element.size()];
                for (int i = 0; i < floats.length; i++) {
                    floats[i] = in.getFloat();
                }
                f.set(this, floats);
            } else if (StrutInterface.class.isAssignableFrom(type)) {
                StrutInterface<?> nested = (StrutInterface<?>) type.getDeclaredConstructor().newInstance();
                nested.read(in);
                f.set(this, nested);
            } else if (List.class.isAssignableFrom(type)) {
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < count(element); i++) {
                    StrutInterface<?> item = (StrutInterface<?>) element.listOf().getDeclaredConstructor().newInstance();
                    item.read(in);
                    list.add(item);
                }
                f.set(this, list);
            }
        }
        in.order(outer);
    }
}
