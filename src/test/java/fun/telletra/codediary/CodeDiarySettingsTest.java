/*
 * Checks that loadState copies a stored state into the settings' own state object instead of
 * swapping it in: getState keeps returning the same instance, the stored machine code reaches it,
 * and a null text reads back as empty.
 */
package fun.telletra.codediary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class CodeDiarySettingsTest {

    @Test
    void loadStateFillsTheLiveStateAndNullBecomesEmpty() {
        CodeDiarySettings settings = new CodeDiarySettings();
        CodeDiaryState live = settings.getState();
        CodeDiaryState stored = new CodeDiaryState();
        stored.reportFormat = "今日工作：";
        stored.otherContent = null;
        stored.machineCode = "m-1";
        settings.loadState(stored);
        assertSame(live, settings.getState());
        assertEquals("今日工作：", settings.getReportFormat());
        assertEquals("", settings.getOtherContent());
        assertEquals("m-1", live.machineCode);
    }
}
