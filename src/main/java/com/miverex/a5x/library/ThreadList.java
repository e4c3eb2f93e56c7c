package com.miverex.a5x.library;

import java.util.ArrayList;

/**
 * A model specialization of ArrayList for A5xThreads
 */
class ThreadList extends ArrayList<A5xThread> {
    /**
     * Creates a new instance of an ArrayList<A5xThread> for the context
     * of this class
     * @return A new empty list
     */
    static ArrayList<A5xThread> create() {
        // This returns a plain ArrayList, not a ThreadList instance.
        return new ArrayList<A5xThread>();
    }
}
