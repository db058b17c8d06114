package de.lanbera.airiddriverandroid.utility;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A lock taken with lock() and given back with unlock() by the same thread.
 */
public class Lock extends ReentrantLock {

    /**
     * @param fair true hands the lock to the longest waiting thread first
     */
    public Lock(boolean fair) {
        super(fair);
    }
}
