/*
 * Provides a tool-window panel for picking a date range, listing the current user's commits in
 * that range as checkable rows, and turning the checked commits into generated text. The range
 * spinners and preset combo feed loadCommitsAsync, which queries GitTodayCommitsLoader on a pooled
 * thread and hands the list back to applyCommitList on the Swing event thread. Each row carries
 * its CommitInfo as a client property. onGenerate reads those properties back from the checked
 * rows and sends them, with the report format and extra notes stored in CodeDiarySettings, to
 * GenerateApiClient. Hovering a row shows the commit detail in a popup after a short delay, using
 * shared timer, window and current-row fields.
 */
package fun.telletra.codediary;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.SimpleToolWindowPanel;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JWindow;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class CodeDiaryPanel extends SimpleToolWindowPanel {

    /**
     * Client-property key under which both the row panel and its checkbox store the row's
     * CommitInfo. The hover timer reads the row copy and onGenerate reads the checkbox copy.
     */
    private static final String KEY_COMMIT_INFO = "commitInfo";
    /**
     * Fixed pixel widths keep the hash and time columns aligned across rows. Unlike most other
     * sizes here, they are not passed through JBUI.scale.
     */
    private static final int COL_HASH_WIDTH = 58;
    private static final int COL_TIME_WIDTH = 120;
    /**
     * A row must stay hovered this long before its detail is fetched. After the pointer leaves,
     * the hide delay gives it time to move into the popup, whose own listeners cancel the hide.
     */
    private static final int HOVER_DELAY_MS = 400;
    private static final int HOVER_HIDE_DELAY_MS = 300;

    private final Project project;
    private final JPanel commitListPanel;
    private final JScrollPane listScrollPane;
    private final JSpinner startDateSpinner;
    private final JSpinner endDateSpinner;
    private final JButton queryButton;
    private final JComboBox<String> rangeCombo;
    private final JButton generateButton;
    /**
     * At most one detail popup exists at a time, because showHoverDetail hides the previous one
     * before creating a new one.
     */
    private JWindow hoverDetailWindow;
    private Timer hoverShowTimer;
    private Timer hoverHideTimer;
    /**
     * The row currently under the pointer, or null. A detail fetch that finishes after the pointer
     * has left its row is discarded by comparing against this field.
     */
    private JPanel hoverRow;
    /**
     * Incremented for every load. A finished load fills the list only if its captured number still
     * equals this field.
     */
    private int loadGeneration;

    /**
     * The editor shows only the date, but the model holds a full Date. loadCommitsAsync uses the
     * start value as it is and stretches the end to the last millisecond of its day.
     */
    private static JSpinner createDateSpinner() {
        JSpinner spinner = new JSpinner(new SpinnerDateModel());
        spinner.setEditor(new JSpinner.DateEditor(spinner, "yyyy-MM-dd"));
        return spinner;
    }

    public CodeDiaryPanel(Project project) {
        // SimpleToolWindowPanel(vertical = false, borderless = true).
        super(false, true);
        this.project = project;
        this.commitListPanel = new JPanel();
        this.listScrollPane = new JBScrollPane(commitListPanel);
        this.startDateSpinner = createDateSpinner();
        this.endDateSpinner = createDateSpinner();
        this.queryButton = new JButton("查询");
        // The order of these labels must match the index-to-days mapping in getDaysFromRangeCombo.
        this.rangeCombo = new JComboBox<>(new String[]{"今天", "最近3天", "最近7天", "最近30天", "最近90天"});
        this.generateButton = new JButton("生成");
        // initPanel finishes by selecting a default range, so constructing the panel already
        // starts a background commit load.
        initPanel();
    }

    private void initPanel() {
        JPanel content = new JPanel(new BorderLayout(0, JBUI.scale(8)));
        content.setBorder(JBUI.Borders.empty(10));

        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT, JBUI.scale(4), JBUI.scale(4)));
        top.add(new JLabel("开始:"));
        top.add(startDateSpinner);
        top.add(new JLabel("结束:"));
        top.add(endDateSpinner);
        queryButton.addActionListener(e -> loadCommitsAsync());
        top.add(queryButton);
        // Set before the listener is attached, so this call fires no reload.
        rangeCombo.setSelectedIndex(0);
        // Changing the selection fires DESELECTED for the old item and SELECTED for the new one;
        // reacting only to SELECTED keeps it to one reload per change.
        rangeCombo.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                setDateRangeFromCombo();
            }
        });
        top.add(rangeCombo);
        content.add(top, BorderLayout.NORTH);

        // Rows stack vertically. Each row caps its own height so BoxLayout does not stretch a few
        // rows over the whole viewport.
        commitListPanel.setLayout(new BoxLayout(commitListPanel, BoxLayout.Y_AXIS));
        // A preferred width of 0 leaves the width to the surrounding BorderLayout; only the 220 px
        // height request matters.
        listScrollPane.setPreferredSize(new Dimension(0, 220));
        content.add(listScrollPane, BorderLayout.CENTER);

        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.LEFT));
        generateButton.addActionListener(e -> onGenerate());
        bottom.add(generateButton);
        JButton settingsBtn = new JButton(AllIcons.General.Gear);
        settingsBtn.setToolTipText("配置");
        settingsBtn.setBorderPainted(false);
        settingsBtn.setFocusPainted(false);
        settingsBtn.setContentAreaFilled(false);
        int iconSize = JBUI.scale(22);
        settingsBtn.setPreferredSize(new Dimension(iconSize, iconSize));
        settingsBtn.setMinimumSize(new Dimension(iconSize, iconSize));
        settingsBtn.addActionListener(e -> showConfigDialog());
        bottom.add(settingsBtn);
        content.add(bottom, BorderLayout.SOUTH);

        setContent(content);
        setDefaultDateRange();
    }

    private void setDefaultDateRange() {
        // Index 0 is already selected at this point, so the combo listener is not relied on and
        // the range is applied explicitly below.
        rangeCombo.setSelectedIndex(0);
        setDateRangeFromCombo();
    }

    /**
     * Both spinners are set to local midnight, with start moved back by the preset's day count.
     * For "最近7天" the start is seven days before today, so the query covers eight calendar days
     * including today; "今天" makes start and end equal. It then reloads the list.
     */
    private void setDateRangeFromCombo() {
        int days = getDaysFromRangeCombo();
        LocalDate today = LocalDate.now();
        LocalDate start = today.minusDays(days);
        startDateSpinner.setValue(Date.from(start.atStartOfDay(ZoneId.systemDefault()).toInstant()));
        endDateSpinner.setValue(Date.from(today.atStartOfDay(ZoneId.systemDefault()).toInstant()));
        loadCommitsAsync();
    }

    /**
     * Maps the combo index to how many days back the range starts. An unexpected index falls back
     * to 0, meaning today only.
     */
    private int getDaysFromRangeCombo() {
        switch (rangeCombo.getSelectedIndex()) {
            case 0:
                return 0;
            case 1:
                return 3;
            case 2:
                return 7;
            case 3:
                return 30;
            case 4:
                return 90;
            default:
                return 0;
        }
    }

    /**
     * Start and end are inclusive whole days. When both spinners hold the same day, startMillis is
     * that day's midnight and endMillis is 23:59:59.999 of that day.
     */
    private void loadCommitsAsync() {
        Date start = (Date) startDateSpinner.getValue();
        Date end = (Date) endDateSpinner.getValue();
        if (start.after(end)) {
            JOptionPane.showMessageDialog(this, "开始日期不能晚于结束日期。", "提示", JOptionPane.WARNING_MESSAGE);
            return;
        }
        long startMillis = start.getTime();
        long endMillis = endOfDay(end);

        // Shows a loading placeholder and disables the query button. The button is re-enabled only
        // by applyCommitList, so a dropped stale load never re-enables it on its own.
        commitListPanel.removeAll();
        commitListPanel.add(new JLabel("加载中..."));
        commitListPanel.revalidate();
        commitListPanel.repaint();
        listScrollPane.revalidate();
        listScrollPane.repaint();
        queryButton.setEnabled(false);
        // Only the newest load may fill the list; an older one that finishes later is dropped.
        int generation = ++loadGeneration;

        // Any Throwable from the loader becomes an empty list, so the panel shows the empty-state
        // hints instead of staying on the loading label.
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            List<CommitInfo> commits;
            try {
                commits = GitTodayCommitsLoader.loadCommitsForCurrentUser(project, startMillis, endMillis);
            } catch (Throwable t) {
                commits = new ArrayList<>();
            }
            // An effectively final copy is needed so the invokeLater lambda can capture the
            // result.
            List<CommitInfo> finalCommits = commits;
            SwingUtilities.invokeLater(() -> {
                // Combo changes can start a new load while one is still running. This check lets
                // only the latest one replace the list.
                if (generation == loadGeneration) {
                    applyCommitList(finalCommits);
                }
            });
        });
    }

    /**
     * Rebuilds the whole list on the event thread. An empty result shows a grey hint with three
     * checks for the user; otherwise each commit gets one row of checkbox, short hash, time and
     * subject.
     */
    private void applyCommitList(List<CommitInfo> commits) {
        commitListPanel.removeAll();
        if (commits.isEmpty()) {
            JLabel emptyHint = new JLabel("该时间范围内暂无提交记录");
            emptyHint.setForeground(Color.GRAY);
            commitListPanel.add(emptyHint);
            commitListPanel.add(Box.createVerticalStrut(JBUI.scale(8)));
            JLabel hintTitle = new JLabel("请确认：");
            hintTitle.setForeground(Color.GRAY);
            hintTitle.setFont(hintTitle.getFont().deriveFont(11f));
            commitListPanel.add(hintTitle);
            int leftGap = JBUI.scale(12);
            String[] hints = {
                "项目根目录为 Git 仓库",
                "已配置 git user.name / user.email",
                "所选日期内有您的提交"
            };
            for (String h : hints) {
                JLabel line = new JLabel("  • " + h);
                line.setForeground(Color.GRAY);
                line.setFont(line.getFont().deriveFont(11f));
                line.setBorder(BorderFactory.createEmptyBorder(0, leftGap, 0, 0));
                commitListPanel.add(line);
            }
        } else {
            // A new formatter per call, so no SimpleDateFormat instance is shared between threads.
            SimpleDateFormat timeFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            LocalDate today = LocalDate.now();
            // Today's window runs inclusively from local midnight to the next midnight minus 1 ms.
            // A commit from this morning starts checked; one from 23:59 yesterday starts
            // unchecked.
            long todayStartMillis = today.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
            long todayEndMillis = today.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() - 1;

            for (CommitInfo c : commits) {
                JCheckBox check = new JCheckBox();
                // The checkbox keeps its own reference because onGenerate looks only at
                // checkboxes, not at the row panel.
                check.putClientProperty(KEY_COMMIT_INFO, c);
                boolean isToday = c.getCommitTimeMillis() >= todayStartMillis && c.getCommitTimeMillis() <= todayEndMillis;
                check.setSelected(isToday);
                String subject = c.getSubject();

                JLabel hashLabel = new JLabel(c.getShortHash());
                hashLabel.setPreferredSize(new Dimension(COL_HASH_WIDTH, 22));
                hashLabel.setMinimumSize(new Dimension(COL_HASH_WIDTH, 22));

                JLabel timeLabel = new JLabel(timeFmt.format(new Date(c.getCommitTimeMillis())));
                timeLabel.setPreferredSize(new Dimension(COL_TIME_WIDTH, 22));
                timeLabel.setMinimumSize(new Dimension(COL_TIME_WIDTH, 22));

                // A null subject shows as empty text; passing null to setToolTipText means the
                // label has no tooltip.
                JLabel msgLabel = new JLabel(subject != null ? subject : "");
                msgLabel.setToolTipText(subject);

                JPanel row = new JPanel(new GridBagLayout());
                row.putClientProperty(KEY_COMMIT_INFO, c);

                // One constraints object is reused across the columns. Columns 0 to 2 keep weightx
                // 0 and their natural size, while column 3 gets weightx 1 and horizontal fill, so
                // the message absorbs extra width.
                GridBagConstraints gbc = new GridBagConstraints();
                gbc.anchor = GridBagConstraints.WEST;
                gbc.insets = new Insets(1, 0, 1, 4);
                gbc.gridx = 0; gbc.gridy = 0; gbc.weightx = 0;
                row.add(check, gbc);
                gbc.gridx = 1;
                row.add(hashLabel, gbc);
                gbc.gridx = 2;
                row.add(timeLabel, gbc);
                gbc.gridx = 3; gbc.weightx = 1;
                gbc.fill = GridBagConstraints.HORIZONTAL;
                row.add(msgLabel, gbc);
                // Without this cap, the Y_AXIS BoxLayout could stretch rows vertically to fill the
                // scroll viewport.
                row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));

                addRowHoverListener(row);

                commitListPanel.add(row);
            }
        }
        commitListPanel.revalidate();
        commitListPanel.repaint();
        listScrollPane.revalidate();
        listScrollPane.repaint();
        queryButton.setEnabled(true);
    }

    /**
     * Two listeners drive each row. The hover adapter restarts a one-shot show timer on entry and,
     * on exit, clears hoverRow and schedules the popup hide. The click adapter toggles the row's
     * checkbox when anything other than the checkbox is clicked.
     */
    private void addRowHoverListener(JPanel row) {
        MouseAdapter hoverAdapter = new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                // Re-entering a row, or moving between rows within the hide delay, keeps an open
                // popup instead of letting the pending hide close it.
                cancelHoverHide();
                hoverRow = row;
                if (hoverShowTimer != null) {
                    hoverShowTimer.stop();
                }
                // The lambda stops the timer through the field. When it fires, it shows the detail
                // only if the row still carries a CommitInfo.
                hoverShowTimer = new Timer(HOVER_DELAY_MS, ev -> {
                    hoverShowTimer.stop();
                    Object info = row.getClientProperty(KEY_COMMIT_INFO);
                    if (info instanceof CommitInfo) {
                        showHoverDetail(row, (CommitInfo) info);
                    }
                });
                hoverShowTimer.setRepeats(false);
                hoverShowTimer.start();
            }

            @Override
            public void mouseExited(MouseEvent e) {
                if (hoverShowTimer != null) {
                    hoverShowTimer.stop();
                    hoverShowTimer = null;
                }
                // Clearing hoverRow also invalidates any detail fetch already in flight for this
                // row.
                hoverRow = null;
                scheduleHoverHide();
            }
        };
        MouseAdapter clickAdapter = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The checkbox toggles itself on click; toggling it again here would undo the
                // user's click.
                if (e.getSource() instanceof JCheckBox) {
                    return;
                }
                // Only the first checkbox in the row is toggled, matching the row built by
                // applyCommitList, which holds exactly one.
                for (Component comp : row.getComponents()) {
                    if (comp instanceof JCheckBox) {
                        JCheckBox check = (JCheckBox) comp;
                        check.setSelected(!check.isSelected());
                        break;
                    }
                }
            }
        };
        row.addMouseListener(hoverAdapter);
        row.addMouseListener(clickAdapter);
        // Swing delivers mouse events to the deepest component that has mouse listeners, so each
        // child gets the click adapter. Index 3 is the message label, given the add order
        // checkbox, hash, time, message.
        Component[] comps = row.getComponents();
        for (int i = 0; i < comps.length; i++) {
            comps[i].addMouseListener(clickAdapter);
            // the message label (column 3) also triggers the hover detail
            if (i == 3) {
                comps[i].addMouseListener(hoverAdapter);
            }
        }
    }

    /**
     * Stopping and nulling the timer makes repeated calls harmless.
     */
    private void cancelHoverHide() {
        if (hoverHideTimer != null) {
            hoverHideTimer.stop();
            hoverHideTimer = null;
        }
    }

    /**
     * Restarts the hide countdown from zero, so each exit gives the pointer a fresh 300 ms.
     */
    private void scheduleHoverHide() {
        cancelHoverHide();
        hoverHideTimer = new Timer(HOVER_HIDE_DELAY_MS, ev -> {
            hoverHideTimer.stop();
            hideHoverDetail();
        });
        hoverHideTimer.setRepeats(false);
        hoverHideTimer.start();
    }

    /**
     * Fetches the detail on a pooled thread, then, back on the event thread, drops it if the
     * pointer has moved to another row or away. Otherwise it replaces any open popup with a new
     * one placed 2 px below the row in screen coordinates. The text area and its scroll pane
     * cancel the hide on entry and schedule it on exit, so the popup stays open while the pointer
     * is inside it.
     */
    private void showHoverDetail(JPanel row, CommitInfo c) {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            String detail = GitTodayCommitsLoader.getCommitDetail(project, c.getHash());
            SwingUtilities.invokeLater(() -> {
                if (hoverRow != row) {
                    return;
                }
                hideHoverDetail();
                JTextArea area = new JTextArea(detail);
                area.setEditable(false);
                area.setLineWrap(true);
                area.setWrapStyleWord(true);
                area.setRows(10);
                area.setMargin(new Insets(6, 8, 6, 8));
                area.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseEntered(MouseEvent e) {
                        cancelHoverHide();
                    }
                    @Override
                    public void mouseExited(MouseEvent e) {
                        scheduleHoverHide();
                    }
                });
                JScrollPane scroll = new JScrollPane(area);
                scroll.setPreferredSize(new Dimension(420, 220));
                scroll.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseEntered(MouseEvent e) {
                        cancelHoverHide();
                    }
                    @Override
                    public void mouseExited(MouseEvent e) {
                        scheduleHoverHide();
                    }
                });
                // The popup is owned by the panel's window rather than free-standing.
                hoverDetailWindow = new JWindow(SwingUtilities.getWindowAncestor(this));
                hoverDetailWindow.getContentPane().add(scroll);
                hoverDetailWindow.pack();
                java.awt.Point rowOnScreen = row.getLocationOnScreen();
                hoverDetailWindow.setLocation(rowOnScreen.x, rowOnScreen.y + row.getHeight() + 2);
                hoverDetailWindow.setVisible(true);
            });
        });
    }

    /**
     * Disposing releases the window's native resources, and nulling the field lets a later call do
     * nothing.
     */
    private void hideHoverDetail() {
        if (hoverDetailWindow != null) {
            hoverDetailWindow.setVisible(false);
            hoverDetailWindow.dispose();
            hoverDetailWindow = null;
        }
    }

    /**
     * Takes the calendar day of date in the local zone and returns 23:59:59.999 of that day in
     * epoch millis (999,000,000 ns is 0.999 s).
     */
    private static long endOfDay(Date date) {
        LocalDate d = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        return d.atTime(23, 59, 59, 999_000_000).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * Opens a modal editor filled from the stored report format and extra notes, with null shown
     * as empty. Save trims both texts, stores them and closes; Close discards the edits.
     */
    private void showConfigDialog() {
        CodeDiarySettings settings = CodeDiarySettings.getInstance();
        JPanel configPanel = new JPanel(new BorderLayout(JBUI.scale(8), JBUI.scale(8)));
        configPanel.setBorder(JBUI.Borders.empty(16));

        JLabel formatLabel = new JLabel("日报格式");
        JLabel formatHint = new JLabel("可配置生成日报的格式模板，供 AI 模仿。");
        formatHint.setForeground(Color.GRAY);
        formatHint.setFont(formatHint.getFont().deriveFont(11f));
        JTextArea formatArea = new JTextArea(6, 40);
        formatArea.setLineWrap(true);
        formatArea.setWrapStyleWord(true);
        formatArea.setMargin(new Insets(6, 8, 6, 8));
        formatArea.setText(settings.getReportFormat() != null ? settings.getReportFormat() : "");

        JLabel otherLabel = new JLabel("其他内容");
        JLabel otherHint = new JLabel("任何想要补充告诉 AI 的内容。");
        otherHint.setForeground(Color.GRAY);
        otherHint.setFont(otherHint.getFont().deriveFont(11f));
        JTextArea otherArea = new JTextArea(4, 40);
        otherArea.setLineWrap(true);
        otherArea.setWrapStyleWord(true);
        otherArea.setMargin(new Insets(6, 8, 6, 8));
        otherArea.setText(settings.getOtherContent() != null ? settings.getOtherContent() : "");

        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        int gap = JBUI.scale(12);
        JPanel formatBlock = new JPanel(new BorderLayout(0, JBUI.scale(4)));
        formatBlock.add(formatLabel, BorderLayout.NORTH);
        formatBlock.add(formatHint, BorderLayout.CENTER);
        content.add(formatBlock);
        content.add(Box.createVerticalStrut(JBUI.scale(4)));
        content.add(new JBScrollPane(formatArea));
        content.add(Box.createVerticalStrut(gap));
        JPanel otherBlock = new JPanel(new BorderLayout(0, JBUI.scale(4)));
        otherBlock.add(otherLabel, BorderLayout.NORTH);
        otherBlock.add(otherHint, BorderLayout.CENTER);
        content.add(otherBlock);
        content.add(Box.createVerticalStrut(JBUI.scale(4)));
        content.add(new JBScrollPane(otherArea));

        JScrollPane contentScroll = new JBScrollPane(content);
        contentScroll.setBorder(JBUI.Borders.empty());
        configPanel.add(contentScroll, BorderLayout.CENTER);

        JButton saveBtn = new JButton("保存");
        JButton closeBtn = new JButton("关闭");
        JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT, JBUI.scale(8), 0));
        south.add(saveBtn);
        south.add(closeBtn);
        configPanel.add(south, BorderLayout.SOUTH);

        // Application-modal, so setVisible blocks here until one of the buttons disposes the
        // dialog.
        JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(this), "配置 CodeDiary", Dialog.ModalityType.APPLICATION_MODAL);
        dialog.getContentPane().add(configPanel);
        dialog.setMinimumSize(new Dimension(420, 420));

        saveBtn.addActionListener(e -> {
            settings.setReportFormat(formatArea.getText().trim());
            settings.setOtherContent(otherArea.getText().trim());
            dialog.dispose();
        });
        closeBtn.addActionListener(e -> dialog.dispose());

        dialog.pack();
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }

    /**
     * Collects CommitInfo from the first checkbox of each checked row, skipping non-panel children
     * such as the loading or empty-state labels. It requires at least one selection and creates
     * and stores a random machine code the first time one is missing. It then builds one text
     * entry per commit and sends the request on a pooled thread.
     */
    private void onGenerate() {
        List<CommitInfo> selected = new ArrayList<>();
        for (Component comp : commitListPanel.getComponents()) {
            if (!(comp instanceof JPanel)) {
                continue;
            }
            JPanel row = (JPanel) comp;
            for (Component c : row.getComponents()) {
                if (c instanceof JCheckBox) {
                    JCheckBox check = (JCheckBox) c;
                    if (check.isSelected()) {
                        Object info = check.getClientProperty(KEY_COMMIT_INFO);
                        if (info instanceof CommitInfo) {
                            selected.add((CommitInfo) info);
                        }
                    }
                    break;
                }
            }
        }
        if (selected.isEmpty()) {
            JOptionPane.showMessageDialog(this, "请至少勾选一条提交记录。", "提示", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        CodeDiarySettings settings = CodeDiarySettings.getInstance();
        String machineCode = settings.getMachineCode();
        if (machineCode == null || machineCode.isEmpty()) {
            machineCode = UUID.randomUUID().toString();
            settings.setMachineCode(machineCode);
        }

        List<String> commits = new ArrayList<>();
        SimpleDateFormat timeFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        for (CommitInfo c : selected) {
            // When no detail is returned, the entry falls back to the short hash, commit time and
            // subject, separated by single spaces.
            String detail = GitTodayCommitsLoader.getCommitDetail(project, c.getHash());
            commits.add(detail != null ? detail : (c.getShortHash() + " " + timeFmt.format(new Date(c.getCommitTimeMillis())) + " " + (c.getSubject() != null ? c.getSubject() : "")));
        }

        GenerateApiClient.GenerateRequest req = new GenerateApiClient.GenerateRequest();
        req.machineCode = machineCode;
        req.clientVersion = "26.01.30";
        req.projectName = project.getName() != null ? project.getName() : "";
        req.commits = commits;
        // Null settings become empty strings so the request fields are never null.
        req.reportFormat = settings.getReportFormat() != null ? settings.getReportFormat() : "";
        req.otherContent = settings.getOtherContent() != null ? settings.getOtherContent() : "";

        // Disabling the button prevents overlapping requests until the result arrives.
        generateButton.setEnabled(false);
        generateButton.setText("生成中...");
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            String result;
            try {
                result = GenerateApiClient.generate(req);
            } catch (Throwable t) {
                result = "生成失败: " + (t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName());
            }
            String finalResult = result;
            SwingUtilities.invokeLater(() -> {
                generateButton.setText("生成");
                generateButton.setEnabled(true);
                showGenerateResultDialog(finalResult);
            });
        });
    }

    /**
     * Shows the result in an editable text area, so the user can adjust it before copying. Copy
     * puts the area's current text on the system clipboard and confirms. If copying throws, the
     * exception is swallowed and no confirmation appears.
     */
    private void showGenerateResultDialog(String fullText) {
        JTextArea area = new JTextArea(fullText);
        area.setEditable(true);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setMargin(new Insets(8, 10, 8, 10));

        JScrollPane scroll = new JBScrollPane(area);
        scroll.setPreferredSize(new Dimension(520, 360));

        JButton copyBtn = new JButton("复制");
        JButton closeBtn = new JButton("关闭");
        JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT, JBUI.scale(8), 0));
        south.add(copyBtn);
        south.add(closeBtn);

        JPanel content = new JPanel(new BorderLayout(JBUI.scale(8), JBUI.scale(8)));
        content.setBorder(JBUI.Borders.empty(12));
        content.add(scroll, BorderLayout.CENTER);
        content.add(south, BorderLayout.SOUTH);

        JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(this), "生成内容", Dialog.ModalityType.APPLICATION_MODAL);
        dialog.getContentPane().add(content);

        copyBtn.addActionListener(e -> {
            try {
                java.awt.Toolkit.getDefaultToolkit().getSystemClipboard()
                        .setContents(new java.awt.datatransfer.StringSelection(area.getText()), null);
                JOptionPane.showMessageDialog(dialog, "复制成功。", "提示", JOptionPane.PLAIN_MESSAGE);
            } catch (Exception ignored) { }
        });
        closeBtn.addActionListener(e -> dialog.dispose());

        dialog.pack();
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }

}
