package org.welrivel.jni;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Part of the stand-in for the native SIP/media library: the "native memory" behind the SWIG wrappers.
 * A pointer is a handle to a field map; embedded structs (pj_str_t members, nested structs) are handles
 * kept in their parent under the field's name, so a getter always returns the same pointer.
 */
final class Heap {
    private static final Map<Long, Map<String, Object>> structs = new ConcurrentHashMap<>();
    private static final AtomicLong next = new AtomicLong(0x10000);

    /** An embedded struct held by its parent. */
    private static final class Sub {
        final long ptr;

        Sub(long ptr) {
            this.ptr = ptr;
        }
    }

    private Heap() {
    }

    static long alloc() {
        long p = next.getAndAdd(16);
        structs.put(p, new HashMap<>());
        return p;
    }

    static void free(long p) {
        Map<String, Object> m = structs.remove(p);
        if (m != null) {
            synchronized (m) {
                for (Object v : m.values()) {
                    if (v instanceof Sub) {
                        free(((Sub) v).ptr);
                    }
                }
            }
        }
    }

    private static Map<String, Object> map(long p) {
        Map<String, Object> m = structs.get(p);
        if (m == null) {
            throw new IllegalStateException("invalid struct pointer " + p);
        }
        return m;
    }

    static void set(long p, String f, Object v) {
        Map<String, Object> m = map(p);
        synchronized (m) {
            m.put(f, v);
        }
    }

    static Object get(long p, String f) {
        Map<String, Object> m = map(p);
        synchronized (m) {
            return m.get(f);
        }
    }

    static long getL(long p, String f) {
        Object v = get(p, f);
        return v instanceof Number ? ((Number) v).longValue() : 0L;
    }

    static String getS(long p, String f) {
        Object v = get(p, f);
        return v instanceof String ? (String) v : null;
    }

    /** Pointer of the struct embedded under f, made on first use. */
    static long sub(long p, String f) {
        Map<String, Object> m = map(p);
        synchronized (m) {
            Object v = m.get(f);
            if (v instanceof Sub) {
                return ((Sub) v).ptr;
            }
            long s = alloc();
            m.put(f, new Sub(s));
            return s;
        }
    }

    /** Struct assignment: dst gets a deep copy of src's fields. */
    static void copy(long src, long dst) {
        if (src == 0L || src == dst) {
            return;
        }
        Map<String, Object> from;
        synchronized (map(src)) {
            from = new HashMap<>(map(src));
        }
        for (Map.Entry<String, Object> e : from.entrySet()) {
            if (e.getValue() instanceof Sub) {
                copy(((Sub) e.getValue()).ptr, sub(dst, e.getKey()));
            } else {
                set(dst, e.getKey(), e.getValue());
            }
        }
    }

    /** A pj_str_t at pointer s. */
    static void setStr(long s, String v) {
        set(s, "ptr", v);
        set(s, "slen", (long) (v == null ? 0 : v.length()));
    }

    static String getStr(long s) {
        return s == 0L ? null : getS(s, "ptr");
    }

    /** The pj_str_t member f of struct p. */
    static void setStr(long p, String f, String v) {
        setStr(sub(p, f), v);
    }

    static String getStr(long p, String f) {
        return getStr(sub(p, f));
    }

    static long newStr(String v) {
        long s = alloc();
        setStr(s, v);
        return s;
    }
}
