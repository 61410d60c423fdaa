// Stand-in for the IntelliJ Platform API, which the host IDE provides: only what CodeDiary calls.
package com.intellij.openapi.vfs;

public abstract class VirtualFile {
    public abstract String getPath();
}
