// Stand-in (stubs/): listener of the in-process database (see FirebaseDatabase).
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
