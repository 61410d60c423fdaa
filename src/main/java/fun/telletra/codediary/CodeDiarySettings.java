/*
 * Keeps the plugin's report format, other content and machine code across IDE restarts through the
 * platform's persistent state mechanism, stored in codeDiary.xml. The platform calls getState to
 * save and loadState to restore, while the rest of the code reads and writes through the
 * delegating accessors on the instance that getInstance fetches from the service manager.
 */
package fun.telletra.codediary;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(
    name = "CodeDiarySettings",
    storages = {@Storage("codeDiary.xml")}
)
public class CodeDiarySettings implements PersistentStateComponent<CodeDiaryState> {
    // Being final, this object is the one instance getState always hands out, so loadState copies
    // values into it instead of replacing it.
    private final CodeDiaryState state = new CodeDiaryState();

    @Override
    @Nullable
    public CodeDiaryState getState() {
        return this.state;
    }

    @Override
    public void loadState(@NotNull CodeDiaryState state) {
        // Passing through the setters turns any null loaded value into an empty string.
        this.state.setReportFormat(state.getReportFormat());
        this.state.setOtherContent(state.getOtherContent());
        this.state.setMachineCode(state.getMachineCode());
    }

    public String getReportFormat() {
        return this.state.getReportFormat();
    }

    public void setReportFormat(String reportFormat) {
        this.state.setReportFormat(reportFormat);
    }

    public String getOtherContent() {
        return this.state.getOtherContent();
    }

    public void setOtherContent(String otherContent) {
        this.state.setOtherContent(otherContent);
    }

    public String getMachineCode() {
        return this.state.getMachineCode();
    }

    public void setMachineCode(String machineCode) {
        this.state.setMachineCode(machineCode);
    }

    public static CodeDiarySettings getInstance() {
        return ServiceManager.getService(CodeDiarySettings.class);
    }
}
