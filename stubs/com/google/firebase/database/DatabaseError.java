// Stand-in for com.google.firebase.database.DatabaseError: a database read that failed.
package com.google.firebase.database;

/**
 * It has no code or message, unlike Firebase's DatabaseError.
 */
public class DatabaseError {
}
