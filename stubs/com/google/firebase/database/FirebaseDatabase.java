// Stand-in (stubs/): in-process replacement of the Firebase Realtime Database client and server: one shared JSON tree.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.SortedMap;
import java.util.TreeMap;

public class FirebaseDatabase {
    /** Children order: integer keys first (numerically), then the rest as strings. */
    static final Comparator<String> KEYS = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Long x = index(a), y = index(b);
            if (x != null && y != null) return x.compareTo(y);
            if (x != null || y != null) return x != null ? -1 : 1;
            return a.compareTo(b);
        }
    };
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static FirebaseDatabase instance;

    private Object root;
    private final List<Registration> registrations = new ArrayList<>();
    private final Random random = new Random();
    private final int[] pushTail = new int[12];
    private long lastPushTime;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
            // The first call loads the tree from the JSON file named by the firebase.seed
            // property, if that property is set; the real client connects to a server instead.
            JsonElement seed = readSeed("database");
            if (seed != null) instance.root = Mapper.fromJson(seed);
        }
        return instance;
    }

    /**
     * Ignored here; the real client turns on disk persistence and throws DatabaseException if this
     * is called after the instance has been used.
     */
    public void setPersistenceEnabled(boolean enabled) {
    }

    /**
     * Paths are not checked here; the real client throws DatabaseException for paths containing
     * characters such as '.', '#', '$', '[' or ']'.
     */
    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, normalize(path));
    }

    /** The part named {@code name} of the JSON file given by the system property firebase.seed, or null. */
    static JsonElement readSeed(String name) {
        String file = System.getProperty("firebase.seed");
        if (file == null || file.isEmpty()) return null;
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject().get(name);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read firebase.seed " + file, e);
        }
    }

    static Long index(String key) {
        if (key.isEmpty() || key.length() > 10 || (key.length() > 1 && key.charAt(0) == '0')) return null;
        for (int i = 0; i < key.length(); i++) if (!Character.isDigit(key.charAt(i))) return null;
        return Long.parseLong(key);
    }

    static String normalize(String path) {
        StringBuilder sb = new StringBuilder();
        for (String s : path.split("/")) if (!s.isEmpty()) sb.append(sb.length() > 0 ? "/" : "").append(s);
        return sb.toString();
    }

    static Object at(Object node, String path) {
        if (path.isEmpty()) return node;
        for (String s : path.split("/")) node = node instanceof Map ? ((Map<?, ?>) node).get(s) : null;
        return node;
    }

    synchronized Object get(String path) {
        return at(root, path);
    }

    synchronized void set(String path, Object value) {
        root = put(root, path.isEmpty() ? new String[0] : path.split("/"), 0, Mapper.toTree(value, 0));
        for (Registration r : registrations) {
            if (!related(r.path, path)) continue;
            Object now = at(root, r.path);
            if (now != r.last && !Objects.equals(now, r.last)) {
                r.last = now;
                deliver(r, now);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, String[] segments, int i, Object value) {
        if (i == segments.length) return value;
        TreeMap<String, Object> map = node instanceof Map ? new TreeMap<>((SortedMap<String, Object>) node) : new TreeMap<String, Object>(KEYS);
        Object child = put(map.get(segments[i]), segments, i + 1, value);
        if (child == null) map.remove(segments[i]);
        else map.put(segments[i], child);
        return map.isEmpty() ? null : map;
    }

    private static boolean related(String a, String b) {
        return a.isEmpty() || b.isEmpty() || a.equals(b) || a.startsWith(b + "/") || b.startsWith(a + "/");
    }

    /**
     * No access rules are checked, so onCancelled is never called here, unlike the real client
     * when a read is denied.
     */
    synchronized void listen(String path, ValueEventListener listener, boolean single) {
        Registration r = new Registration(path, listener);
        r.last = at(root, path);
        if (!single) registrations.add(r);
        deliver(r, r.last);
    }

    synchronized void unlisten(String path, ValueEventListener listener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration r = it.next();
            if (r.listener == listener && r.path.equals(path)) {
                r.removed = true;
                it.remove();
            }
        }
    }

    private void deliver(final Registration r, final Object value) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!r.removed) r.listener.onDataChange(new DataSnapshot(new DatabaseReference(FirebaseDatabase.this, r.path), value));
            }
        });
    }

    /** Push key: 8 characters of time, then 12 that are random for a new millisecond and counted up within one. */
    synchronized String pushKey() {
        long now = Math.max(System.currentTimeMillis(), lastPushTime);
        if (now == lastPushTime) {
            int i = pushTail.length - 1;
            while (i >= 0 && pushTail[i] == 63) pushTail[i--] = 0;
            if (i >= 0) pushTail[i]++;
        } else {
            for (int i = 0; i < pushTail.length; i++) pushTail[i] = random.nextInt(64);
        }
        lastPushTime = now;
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--, now >>>= 6) key[i] = PUSH_CHARS.charAt((int) (now & 63));
        for (int i = 0; i < 12; i++) key[8 + i] = PUSH_CHARS.charAt(pushTail[i]);
        return new String(key);
    }

    private static class Registration {
        final String path;
        final ValueEventListener listener;
        Object last;
        volatile boolean removed;

        Registration(String path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }
}
