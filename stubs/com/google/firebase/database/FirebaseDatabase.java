// Stand-in for the Firebase Realtime Database (not served): one in-memory tree per process, values mapped with Gson, listeners fed on the main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    static final Gson GSON = new Gson();
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static FirebaseDatabase instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();
    /**
     * .info/connected starts true and stays true here; Firebase sets it from the live server
     * connection.
     */
    private Object root = put(null, Arrays.asList(".info", "connected"), 0, true);
    private long pushCount;

    private static final class Registration {
        final List<String> path;
        final Object listener;
        boolean active = true;

        Registration(List<String> path, Object listener) {
            this.path = path;
            this.listener = listener;
        }
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.emptyList());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    /**
     * Does nothing here; Firebase would turn on disk persistence, and it throws if the database is
     * already in use.
     */
    public void setPersistenceEnabled(boolean enabled) {
    }

    public void setPersistenceCacheSizeBytes(long cacheSizeInBytes) {
    }

    /**
     * The last 12 characters come from a process-wide counter here, where Firebase uses random
     * characters.
     */
    synchronized String pushKey() {
        long time = System.currentTimeMillis();
        long count = ++pushCount;
        StringBuilder key = new StringBuilder();
        for (int i = 7; i >= 0; i--) {
            key.append(PUSH_CHARS.charAt((int) (time >>> (6 * i)) & 63));
        }
        for (int i = 11; i >= 0; i--) {
            key.append(PUSH_CHARS.charAt((int) (count >>> (6 * i)) & 63));
        }
        return key.toString();
    }

    synchronized Task<Void> write(Map<List<String>, Object> changes) {
        Object old = root;
        for (Map.Entry<List<String>, Object> change : changes.entrySet()) {
            root = put(root, change.getKey(), 0, plain(GSON.toJsonTree(change.getValue())));
        }
        for (Registration r : registrations) {
            deliver(r, at(old, r.path), at(root, r.path), false);
        }
        return Tasks.forResult(null);
    }

    synchronized void listen(List<String> path, Object listener) {
        Registration r = new Registration(path, listener);
        registrations.add(r);
        deliver(r, null, at(root, path), true);
    }

    synchronized void listenOnce(List<String> path, ValueEventListener listener) {
        DataSnapshot snapshot = snapshot(path, at(root, path));
        post(() -> listener.onDataChange(snapshot));
    }

    synchronized void unlisten(List<String> path, Object listener) {
        for (Registration r : new ArrayList<>(registrations)) {
            if (r.listener == listener && r.path.equals(path)) {
                r.active = false;
                registrations.remove(r);
            }
        }
    }

    void post(Runnable r) {
        main.post(r);
    }

    private void deliver(Registration r, Object old, Object now, boolean initial) {
        if (r.listener instanceof ValueEventListener) {
            if (initial || !Objects.equals(old, now)) {
                DataSnapshot snapshot = snapshot(r.path, now);
                post(() -> {
                    if (r.active) ((ValueEventListener) r.listener).onDataChange(snapshot);
                });
            }
            return;
        }
        ChildEventListener l = (ChildEventListener) r.listener;
        Map<String, Object> before = children(old);
        Map<String, Object> after = children(now);
        for (Map.Entry<String, Object> e : before.entrySet()) {
            if (!after.containsKey(e.getKey())) {
                DataSnapshot snapshot = snapshot(child(r.path, e.getKey()), e.getValue());
                post(() -> {
                    if (r.active) l.onChildRemoved(snapshot);
                });
            }
        }
        String previous = null;
        for (Map.Entry<String, Object> e : after.entrySet()) {
            DataSnapshot snapshot = snapshot(child(r.path, e.getKey()), e.getValue());
            String prev = previous;
            if (!before.containsKey(e.getKey())) {
                post(() -> {
                    if (r.active) l.onChildAdded(snapshot, prev);
                });
            } else if (!Objects.equals(before.get(e.getKey()), e.getValue())) {
                post(() -> {
                    if (r.active) l.onChildChanged(snapshot, prev);
                });
            }
            previous = e.getKey();
        }
    }

    private DataSnapshot snapshot(List<String> path, Object node) {
        return new DataSnapshot(new DatabaseReference(this, path), node);
    }

    private static List<String> child(List<String> path, String key) {
        List<String> p = new ArrayList<>(path);
        p.add(key);
        return p;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> children(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : Collections.emptyMap();
    }

    static Object at(Object node, List<String> path) {
        for (String key : path) {
            node = children(node).get(key);
        }
        return node;
    }

    // Copy-on-write: the nodes along the path are copied, so snapshots already handed out stay unchanged.
    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) {
            return value;
        }
        // Keys sort as plain strings here, so "10" comes before "9"; Firebase puts integer keys
        // first, in numeric order.
        Map<String, Object> copy = new TreeMap<>(children(node));
        Object child = put(copy.get(path.get(i)), path, i + 1, value);
        if (child == null) {
            copy.remove(path.get(i));
        } else {
            copy.put(path.get(i), child);
        }
        return copy.isEmpty() ? null : copy;
    }

    // Gson tree -> stored node: maps (arrays keyed "0".."n-1"), Long/Double, String, Boolean; empty or null is absent.
    private static Object plain(JsonElement e) {
        if (e.isJsonNull()) {
            return null;
        }
        if (e.isJsonPrimitive()) {
            JsonPrimitive p = e.getAsJsonPrimitive();
            if (!p.isNumber()) {
                return p.isBoolean() ? (Object) p.getAsBoolean() : p.getAsString();
            }
            double d = p.getAsDouble();
            return d == (long) d ? (Object) p.getAsNumber().longValue() : (Object) d;
        }
        Object node = null;
        if (e.isJsonArray()) {
            JsonArray array = e.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                node = put(node, Collections.singletonList(String.valueOf(i)), 0, plain(array.get(i)));
            }
        } else {
            for (Map.Entry<String, JsonElement> c : e.getAsJsonObject().entrySet()) {
                node = put(node, Collections.singletonList(c.getKey()), 0, plain(c.getValue()));
            }
        }
        return node;
    }

    // Stored node -> Gson tree; a map keyed exactly "0".."n-1" reads back as an array.
    static JsonElement json(Object node) {
        if (!(node instanceof Map)) {
            return GSON.toJsonTree(node);
        }
        Map<String, Object> map = children(node);
        boolean array = true;
        for (int i = 0; i < map.size(); i++) {
            array &= map.containsKey(String.valueOf(i));
        }
        if (array) {
            JsonArray a = new JsonArray();
            for (int i = 0; i < map.size(); i++) {
                a.add(json(map.get(String.valueOf(i))));
            }
            return a;
        }
        JsonObject o = new JsonObject();
        for (Map.Entry<String, Object> c : map.entrySet()) {
            o.add(c.getKey(), json(c.getValue()));
        }
        return o;
    }
}
