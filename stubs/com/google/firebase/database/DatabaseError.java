// Stand-in for Firebase Realtime Database: a failed read (the stand-in prints its cause).
package com.google.firebase.database;

public class DatabaseError {
}
