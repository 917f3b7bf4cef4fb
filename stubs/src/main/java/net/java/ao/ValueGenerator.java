// Stand-in for the host's API (ActiveObjects): computes a column's value when a row is created (see @Generator).
package net.java.ao;

public interface ValueGenerator<T> {
    T generateValue(EntityManager manager);
}
