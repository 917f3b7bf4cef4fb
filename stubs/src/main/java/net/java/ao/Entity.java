// Stand-in for the host's API (ActiveObjects): an entity with an auto-increment int primary key, column ID.
package net.java.ao;

public interface Entity extends RawEntity<Integer> {
    int getID();
}
