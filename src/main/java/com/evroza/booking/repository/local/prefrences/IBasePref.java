/*
 * Contract for a key-value store of string, int and boolean settings, each read and written by
 * key.
 */
package com.evroza.booking.repository.local.prefrences;

public interface IBasePref {
    void setString(String PREF_KEY, String Value);

    void setInt(String PREF_KEY, int Value);

    void setBoolean(String PREF_KEY, boolean Value);

    String getString(String PREF_KEY);

    int getInt(String PREF_KEY);

    boolean getBoolean(String PREF_KEY);
}
