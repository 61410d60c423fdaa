// Stand-in for the IntelliJ Platform API, which the host IDE provides: only what CodeDiary calls.
package com.intellij.ui.content;

import java.util.ArrayList;
import java.util.List;

public class ContentManager {
    private final List<Content> contents = new ArrayList<>();

    public void addContent(Content content) {
        this.contents.add(content);
    }

    public Content[] getContents() {
        return this.contents.toArray(new Content[0]);
    }
}
