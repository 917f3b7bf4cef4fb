// Stand-in for the host's API (ActiveObjects): a plug-in's access to its own entity tables.
// The stand-in host offers an H2 implementation, standin.ao.H2ActiveObjects.
package com.atlassian.activeobjects.external;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

public interface ActiveObjects {
    /** Creates or updates the tables of the given entity interfaces. */
    void migrate(Class<? extends RawEntity<?>>... entities);

    /** Inserts a row (given params, then @Generator and @Default values) and returns its entity. */
    <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params);

    <T extends RawEntity<K>, K> T[] find(Class<T> type);

    <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query);

    /** The entity with this primary key, or null when no such row exists. */
    <T extends RawEntity<K>, K> T get(Class<T> type, K key);

    void delete(RawEntity<?>... entities);

    <K> int count(Class<? extends RawEntity<K>> type, Query query);
}
