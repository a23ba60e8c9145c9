/*
 * Fixture whose line numbers the navigation tests assert on: three draw overloads, a nested class,
 * and anonymous classes at two depths.
 */
package com.acme;

import java.util.List;

public class Outer {
    Runnable first = new Runnable() {
        public void run() {
            new Thread() {
            };
        }
    };

    void draw(int size) {
    }

    void draw(int[] sizes) {
    }

    void draw(List<String> names) {
        new Object() {
        };
    }

    static class Inner {
    }
}
