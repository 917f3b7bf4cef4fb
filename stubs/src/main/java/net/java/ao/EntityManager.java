// Stand-in for the host's API (ActiveObjects): the manager handed to value generators (a type only here).
package net.java.ao;

public interface EntityManager {
}
