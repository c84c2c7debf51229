// Stand-in (stubs/): error type of the in-process database; it never cancels a listener, so none is made.
package com.google.firebase.database;

public class DatabaseError {
    private DatabaseError() {
    }
}
