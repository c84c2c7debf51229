// Stand-in (stubs/): an unchanging view of the in-process database's data at one path (see FirebaseDatabase).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DataSnapshot child(String path) {
        String p = FirebaseDatabase.normalize(path);
        return new DataSnapshot(ref.child(p), FirebaseDatabase.at(value, p));
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) children.add(new DataSnapshot(ref.child((String) e.getKey()), e.getValue()));
        return children;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        // Conversion goes through this package's Mapper and fails with IllegalArgumentException,
        // where the real client throws DatabaseException.
        return (T) Mapper.fromTree(value, valueType);
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + value + " }";
    }
}
