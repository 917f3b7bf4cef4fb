// Stand-in for the host's API (ActiveObjects): the base of every entity interface.
package net.java.ao;

public interface RawEntity<K> {
    /** Writes the values changed through setters to the entity's row. */
    void save();
}
