/*
 * Holds the three settings strings, each starting empty, with setters that store null as an empty
 * string.
 */
package fun.telletra.codediary;

public class CodeDiaryState {
    /**
     * These fields are public and the class has a no-argument constructor, so the platform's XML
     * serializer can create it and read or write the fields directly.
     */
    public String reportFormat = "";
    public String otherContent = "";
    public String machineCode = "";

    public CodeDiaryState() {
    }

    public String getReportFormat() {
        return this.reportFormat;
    }

    public void setReportFormat(String reportFormat) {
        this.reportFormat = reportFormat != null ? reportFormat : "";
    }

    public String getOtherContent() {
        return this.otherContent;
    }

    public void setOtherContent(String otherContent) {
        this.otherContent = otherContent != null ? otherContent : "";
    }

    public String getMachineCode() {
        return this.machineCode;
    }

    public void setMachineCode(String machineCode) {
        this.machineCode = machineCode != null ? machineCode : "";
    }
}
