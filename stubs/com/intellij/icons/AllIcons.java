// Stand-in for the IntelliJ Platform API, which the host IDE provides: only what CodeDiary calls.
package com.intellij.icons;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public final class AllIcons {
    public static final class General {
        /** A placeholder for the IDE's gear picture: a grey ring. */
        public static final Icon Gear = new Icon() {
            @Override
            public void paintIcon(Component c, Graphics g, int x, int y) {
                g.setColor(Color.GRAY);
                g.drawOval(x + 2, y + 2, 11, 11);
                g.fillOval(x + 6, y + 6, 4, 4);
            }

            @Override
            public int getIconWidth() {
                return 16;
            }

            @Override
            public int getIconHeight() {
                return 16;
            }
        };
    }
}
