/*
 * Drives CodeDiaryPanel through Swing. Before each test, a JFrame is opened with IdeLauncher on a
 * fresh TestRepo repository and the first commit load is awaited. Each test then works the combo
 * box, date spinners, checkboxes and buttons and reads back what the panel shows. Every component
 * read or change runs on the event thread through onEdt or invokeAndWait. Reloads, dialogs and
 * hover windows are asynchronous, so they are polled with waitFor. closeWindows disposes every
 * window and clears codediary.api.url, so nothing carries over to the next test.
 */
package fun.telletra.codediary;

import static fun.telletra.codediary.TestRepo.DAY;
import static fun.telletra.codediary.TestRepo.MINUTE;
import static fun.telletra.codediary.TestRepo.TODAY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.IdeLauncher;
import standin.ReportServer;

/** Drives the tool window as the stand-in host starts it from plugin.xml, on a real display. */
class CodeDiaryPanelTest {

    /**
     * A fresh folder per test: its demo subfolder holds the repository, and the folder itself
     * serves as a project root without Git.
     */
    @TempDir
    File temp;
    private JFrame frame;
    /**
     * HEAD~1 in TestRepo's five-commit order is 新增导出功能, and HEAD~3 below is 修复登录页样式.
     */
    private String exportHash;
    private String loginHash;

    @BeforeEach
    void openRepository() throws Exception {
        File repo = new File(temp, "demo");
        // The Git handle is closed before the panel opens the same repository on its own.
        try (Git git = TestRepo.create(repo)) {
            exportHash = git.getRepository().resolve("HEAD~1").getName();
            loginHash = git.getRepository().resolve("HEAD~3").getName();
        }
        open(repo);
    }

    @AfterEach
    void closeWindows() throws Exception {
        System.clearProperty("codediary.api.url");
        // Dialogs left open would otherwise be matched by dialog(title) in the next test.
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
    }

    @Test
    void opensWithTodaysOwnCommitsTicked() throws Exception {
        // Only 张三's commits from today are listed, newest first, both ticked; 李四's commit at 00:30
        // is filtered out.
        assertEquals(List.of("+更新 README", "+新增导出功能"), rows());
    }

    @Test
    void presetRangeReloadsAtOnceWithOnlyTodayTicked() throws Exception {
        // Choosing preset index 1 reloads without pressing 查询. The result gains the commit from
        // two days ago but not the one from ten, and that older row comes unticked.
        SwingUtilities.invokeAndWait(() -> find(frame, JComboBox.class).get(0).setSelectedIndex(1));
        waitLoaded();
        assertEquals(List.of("+更新 README", "+新增导出功能", "-修复登录页样式"), rows());
    }

    @Test
    void anOlderLoadFinishingLastLeavesTheNewerRangeShown() throws Exception {
        Semaphore release = new Semaphore(0);
        // Records the thread of whichever getBasePath call comes first, which is taken to be the
        // panel's initial load.
        AtomicReference<Thread> firstLoad = new AtomicReference<>();
        File repo = new File(temp, "demo");
        // The first load (今天) waits until the newer range is shown, then finds no repository.
        Project project = new Project() {
            @Override
            public String getName() {
                return repo.getName();
            }

            @Override
            public String getBasePath() {
                // compareAndSet lets exactly one caller block. Every later call, including the
                // load for the newer range, gets the real path at once.
                if (firstLoad.compareAndSet(null, Thread.currentThread())) {
                    release.acquireUninterruptibly();
                    return null;
                }
                return repo.getPath();
            }

            @Override
            public VirtualFile getBaseDir() {
                return null;
            }
        };
        SwingUtilities.invokeAndWait(() -> {
            frame = new JFrame();
            // Building the panel and changing the range in one event-thread task makes the second
            // load start while the first is still blocked.
            frame.add(new CodeDiaryPanel(project));
            find(frame, JComboBox.class).get(0).setSelectedIndex(1);
        });
        waitLoaded();
        // Freed only after the newer range is on screen, so the stale load, now seeing no
        // repository, finishes last.
        release.release();
        // The pooled thread idles once the first load has handed its list to the event thread.
        waitFor(() -> firstLoad.get().getState() == Thread.State.TIMED_WAITING ? true : null);
        // The late empty result did not replace the newer rows.
        assertEquals(List.of("+更新 README", "+新增导出功能", "-修复登录页样式"), rows());
    }

    @Test
    void customRangeReloadsAndStartAfterEndIsRefused() throws Exception {
        // From ten days ago to yesterday: the two older commits show, neither ticked because
        // neither is from today.
        query(-10, -1);
        assertEquals(List.of("-修复登录页样式", "-重构配置加载"), rows());
        // Today as the start and yesterday as the end is refused with a dialog, and the previously
        // loaded rows stay.
        query(0, -1);
        assertEquals("开始日期不能晚于结束日期。", message(dialog("提示")));
        assertEquals(List.of("-修复登录页样式", "-重构配置加载"), rows());
    }

    @Test
    void emptyRangeAndFolderWithoutGitShowTheHint() throws Exception {
        List<String> hint = List.of("该时间范围内暂无提交记录", "请确认：", "  • 项目根目录为 Git 仓库",
                "  • 已配置 git user.name / user.email", "  • 所选日期内有您的提交");
        // Nine to three days ago holds no commit, since TestRepo's older commits are 2 and 10 days
        // old.
        query(-9, -3);
        assertEquals(hint, labels());
        // The temp folder holds the repository only in a subfolder, so the panel finds none at the
        // project root and shows the same hint; the new frame replaces the field.
        open(temp);
        assertEquals(hint, labels());
    }

    @Test
    void hoveringAMessageShowsTheCommitDetail() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Row 1 is 新增导出功能, and component 3 of a row is its message label, the same one rows()
            // reads.
            Component message = find(frame, JCheckBox.class).get(1).getParent().getComponent(3);
            message.dispatchEvent(new MouseEvent(message, MouseEvent.MOUSE_ENTERED, 0, 0, 1, 1, 0, false));
        });
        // The detail shows up as a visible JWindow that holds a text area.
        String detail = waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JWindow && w.isVisible() && !find(w, JTextArea.class).isEmpty()) {
                    return find(w, JTextArea.class).get(0).getText();
                }
            }
            return null;
        });
        // Formatted in the local zone from the author time TestRepo gave this commit.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(TODAY + 40 * MINUTE));
        assertEquals("Hash: " + exportHash + "\n作者: 张三 <zhang@example.com>\n时间: " + time
                + "\n\n新增导出功能\n\n支持导出为 CSV 与 Excel 两种格式。", detail);
    }

    @Test
    void clickOnARowOutsideItsCheckboxTogglesIt() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            JCheckBox check = find(frame, JCheckBox.class).get(0);
            // Component 1 of the row is not the checkbox, so this click reaches the row and
            // unticks; the second click, on the row panel itself, ticks it again.
            click(check.getParent().getComponent(1));
            assertFalse(check.isSelected());
            click(check.getParent());
            assertTrue(check.isSelected());
            // The checkbox toggles itself; the row leaves its click alone.
            click(check);
            assertTrue(check.isSelected());
        });
    }

    @Test
    void settingsSaveTrimmedTextsAndCloseDiscardsEdits() throws Exception {
        // press matches a button's text or its tooltip, so the settings button can be found either
        // way.
        press(frame, "配置");
        JDialog dialog = dialog("配置 CodeDiary");
        SwingUtilities.invokeAndWait(() -> {
            // Surrounding spaces and a trailing newline check that saving trims both texts.
            find(dialog, JTextArea.class).get(0).setText("  今日工作：\n");
            find(dialog, JTextArea.class).get(1).setText(" 明天联调 ");
        });
        press(dialog, "保存");
        CodeDiarySettings settings = CodeDiarySettings.getInstance();
        // Settings are read only after the dialog is disposed, which shows that 保存 closed it.
        waitFor(() -> dialog.isDisplayable() ? null : true);
        assertEquals("今日工作：", settings.getReportFormat());
        assertEquals("明天联调", settings.getOtherContent());
        press(frame, "配置");
        JDialog again = dialog("配置 CodeDiary");
        // Reopening the dialog shows the saved, trimmed value.
        assertEquals("今日工作：", onEdt(() -> find(again, JTextArea.class).get(0).getText()));
        SwingUtilities.invokeAndWait(() -> find(again, JTextArea.class).get(0).setText("改了"));
        // The unsaved edit 改了 is dropped on 关闭.
        press(again, "关闭");
        waitFor(() -> again.isDisplayable() ? null : true);
        assertEquals("今日工作：", settings.getReportFormat());
    }

    @Test
    void generateSendsTheTickedCommitsAndShowsTheReport() throws Exception {
        // Port 0 takes a free port, and the property below points the client at it.
        HttpServer service = ReportServer.start(0);
        try {
            System.setProperty("codediary.api.url", "http://localhost:" + service.getAddress().getPort() + "/api/generate");
            CodeDiarySettings settings = CodeDiarySettings.getInstance();
            settings.setReportFormat("今日工作：");
            settings.setOtherContent("明天联调");
            SwingUtilities.invokeAndWait(() -> find(frame, JComboBox.class).get(0).setSelectedIndex(1));
            waitLoaded();
            SwingUtilities.invokeAndWait(() -> {
                // Unticks row 0 (更新 README) and ticks row 2 (修复登录页样式), so the ticked commits are
                // 新增导出功能 and 修复登录页样式, in list order.
                find(frame, JCheckBox.class).get(0).setSelected(false);
                find(frame, JCheckBox.class).get(2).setSelected(true);
            });
            JDialog result = generate();
            JTextArea area = onEdt(() -> find(result, JTextArea.class).get(0));
            // The two ticked commits come back numbered in list order, each with the first seven
            // characters of its hash.
            assertEquals("项目: demo\n今日工作：\n1. 新增导出功能 支持导出为 CSV 与 Excel 两种格式。 (" + exportHash.substring(0, 7)
                    + ")\n2. 修复登录页样式 (" + loginHash.substring(0, 7) + ")\n其他: 明天联调\n", onEdt(area::getText));
            // The area is edited first, so the clipboard check shows that 复制 copies what the area
            // holds, not the original report.
            SwingUtilities.invokeAndWait(() -> area.append("已校对"));
            press(result, "复制");
            JDialog copied = dialog("提示");
            assertEquals("复制成功。", message(copied));
            assertEquals(onEdt(area::getText), Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
            // The first generate stored a machine code; the second must reuse it rather than make
            // another.
            String machineCode = settings.getMachineCode();
            assertFalse(machineCode.isEmpty());
            SwingUtilities.invokeAndWait(() -> {
                copied.dispose();
                result.dispose();
            });
            generate();
            assertEquals(machineCode, settings.getMachineCode());
        } finally {
            service.stop(0);
        }
    }

    @Test
    void generateTellsWhyWhenNothingIsTickedOrTheServiceIsDown() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // With nothing ticked, 生成 must refuse before any request is made.
            for (JCheckBox check : find(frame, JCheckBox.class)) {
                check.setSelected(false);
            }
        });
        press(frame, "生成");
        JDialog hint = dialog("提示");
        assertEquals("请至少勾选一条提交记录。", message(hint));
        SwingUtilities.invokeAndWait(() -> {
            hint.dispose();
            find(frame, JCheckBox.class).get(0).setSelected(true);
        });
        // The socket is closed when the block ends, so the port very likely refuses connections
        // and the client reports 无法连接日报服务.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("codediary.api.url", "http://localhost:" + closed.getLocalPort() + "/api/generate");
        }
        JDialog result = generate();
        assertEquals("生成失败: 无法连接日报服务 " + System.getProperty("codediary.api.url"),
                onEdt(() -> find(result, JTextArea.class).get(0).getText()));
        // After a failure, the 生成 button is enabled again.
        assertTrue(onEdt(() -> button(frame, "生成").isEnabled()));
    }

    private void open(File folder) throws Exception {
        // The frame is built and shown on the event thread, then the first load is awaited.
        frame = onEdt(() -> {
            JFrame f = IdeLauncher.open(folder);
            f.setVisible(true);
            return f;
        });
        waitLoaded();
    }

    private void waitLoaded() throws Exception {
        // Loaded means 查询 is enabled and the 加载中... label is gone. false becomes null, because
        // waitFor treats null as not yet.
        waitFor(() -> button(frame, "查询").isEnabled() && !labels().contains("加载中...") ? true : null);
    }

    private void query(int startDays, int endDays) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Spinner 0 is the start and spinner 1 the end; both are local midnight shifted by
            // whole days.
            find(frame, JSpinner.class).get(0).setValue(new Date(TODAY + startDays * DAY));
            find(frame, JSpinner.class).get(1).setValue(new Date(TODAY + endDays * DAY));
        });
        press(frame, "查询");
        waitLoaded();
    }

    private JDialog generate() throws Exception {
        press(frame, "生成");
        return dialog("生成内容");
    }

    /** "+" or "-" for the checkbox, then the commit's message, a row each. */
    private List<String> rows() throws Exception {
        return onEdt(() -> {
            List<String> rows = new ArrayList<>();
            for (JCheckBox check : find(frame, JCheckBox.class)) {
                // Component 3 of the checkbox's row is the message label.
                rows.add((check.isSelected() ? "+" : "-") + ((JLabel) check.getParent().getComponent(3)).getText());
            }
            return rows;
        });
    }

    private List<String> labels() throws Exception {
        return onEdt(() -> {
            List<String> texts = new ArrayList<>();
            for (JLabel label : find(frame, JLabel.class)) {
                // Only labels whose parent is the scrolled view are counted, which leaves out
                // labels elsewhere in the frame.
                if (label.getParent().getParent() instanceof JViewport) {
                    texts.add(label.getText());
                }
            }
            return texts;
        });
    }

    /** Later, not waited for: the button may open a modal dialog. */
    private static void press(Container root, String textOrTip) {
        // If no button matches, the AssertionError is thrown on the event thread, and the test
        // then fails by timing out.
        SwingUtilities.invokeLater(() -> button(root, textOrTip).doClick());
    }

    private static AbstractButton button(Container root, String textOrTip) {
        for (AbstractButton b : find(root, AbstractButton.class)) {
            // The first match wins, in depth-first order.
            if (textOrTip.equals(b.getText()) || textOrTip.equals(b.getToolTipText())) {
                return b;
            }
        }
        throw new AssertionError("no button " + textOrTip);
    }

    private static void click(Component target) {
        // Dispatched straight to the target on the calling thread as one MOUSE_CLICKED event, with
        // no press or release before it.
        target.dispatchEvent(new MouseEvent(target, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
    }

    private static JDialog dialog(String title) throws Exception {
        return waitFor(() -> {
            for (Window w : Window.getWindows()) {
                // Only visible dialogs with this exact title match, and the first found in
                // Window.getWindows order is returned.
                if (w instanceof JDialog && w.isVisible() && title.equals(((JDialog) w).getTitle())) {
                    return (JDialog) w;
                }
            }
            return null;
        });
    }

    private static Object message(JDialog dialog) throws Exception {
        // The message object of the first option pane inside the dialog.
        return onEdt(() -> find(dialog, JOptionPane.class).get(0).getMessage());
    }

    /**
     * Depth-first and pre-order: the root itself is not included, but every nested container is
     * searched.
     */
    private static <T extends Component> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(find((Container) c, type));
            }
        }
        return found;
    }

    /** Asks on the event thread until the answer is not null, for ten seconds at most. */
    private static <T> T waitFor(Callable<T> probe) throws Exception {
        // 200 tries with a 50 ms sleep between them come to about ten seconds, plus the time the
        // probes take.
        for (int i = 0; i < 200; i++) {
            T answer = onEdt(probe);
            if (answer != null) {
                return answer;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    private static <T> T onEdt(Callable<T> probe) throws Exception {
        FutureTask<T> task = new FutureTask<>(probe);
        // Runs directly when already on the event thread, since invokeAndWait cannot be called
        // from there; task.get rethrows any failure of the probe wrapped in an ExecutionException.
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            SwingUtilities.invokeAndWait(task);
        }
        return task.get();
    }
}
