// Stand-in for the IntelliJ Platform API, which the host IDE provides: only what CodeDiary calls.
package com.intellij.util.ui;

import javax.swing.border.EmptyBorder;

public final class JBUI {
    private JBUI() {
    }

    /** The stand-in host draws at scale 1. */
    public static int scale(int size) {
        return size;
    }

    public static final class Borders {
        public static EmptyBorder empty(int size) {
            return new EmptyBorder(size, size, size, size);
        }

        public static EmptyBorder empty() {
            return empty(0);
        }
    }
}
