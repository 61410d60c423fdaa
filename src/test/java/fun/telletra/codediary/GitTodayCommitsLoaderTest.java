/*
 * Calls GitTodayCommitsLoader directly on a TestRepo repository, reached through
 * IdeLauncher.project(dir), and compares commit subjects for chosen millisecond ranges. The cases
 * cover the range bounds, the author filter on the configured user name or email, and the messages
 * getCommitDetail returns when there is no repository or no such commit.
 */
package fun.telletra.codediary;

import static fun.telletra.codediary.TestRepo.DAY;
import static fun.telletra.codediary.TestRepo.TODAY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.StoredConfig;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.IdeLauncher;

class GitTodayCommitsLoaderTest {

    @TempDir
    File dir;

    /**
     * Keeps the loader's order, so each assertion also checks that the newest commit comes first.
     */
    private List<String> subjects(long startMillis, long endMillis) {
        List<String> subjects = new ArrayList<>();
        for (CommitInfo c : GitTodayCommitsLoader.loadCommitsForCurrentUser(IdeLauncher.project(dir), startMillis, endMillis)) {
            subjects.add(c.getSubject());
        }
        return subjects;
    }

    @Test
    void listsTheUsersCommitsInsideTheRangeNewestFirst() throws Exception {
        TestRepo.create(dir).close();
        // TODAY + DAY - 1 is the last millisecond of today. The 10-day-old commit falls before the
        // start, and 李四's is filtered out.
        assertEquals(List.of("更新 README", "新增导出功能", "修复登录页样式"), subjects(TODAY - 3 * DAY, TODAY + DAY - 1));
        // Commits after the end are passed over; the first one before the start ends the walk.
        assertEquals(List.of("修复登录页样式"), subjects(TODAY - 3 * DAY, TODAY - 1));
    }

    @Test
    void nameOrEmailMatchesAndNoConfiguredUserListsEveryone() throws Exception {
        try (Git git = TestRepo.create(dir)) {
            StoredConfig config = git.getRepository().getConfig();
            // The name now matches no commit, but the email still matches 张三's, so his commits
            // stay listed.
            config.setString("user", null, "name", "别名");
            config.save();
            assertEquals(List.of("更新 README", "新增导出功能"), subjects(TODAY, TODAY + DAY - 1));
            // Set empty here, so a user configured outside the repository does not count.
            config.setString("user", null, "name", " ");
            config.setString("user", null, "email", "");
            config.save();
            // With both name and email blank, no author filter applies, and 李四's commit appears in
            // time order.
            assertEquals(List.of("更新 README", "新增导出功能", "别人的提交"), subjects(TODAY, TODAY + DAY - 1));
        }
    }

    @Test
    void withoutRepositoryOrCommitNothingIsFound() throws Exception {
        // dir is still empty here, so even the widest range finds nothing.
        assertTrue(subjects(0, Long.MAX_VALUE).isEmpty());
        assertEquals("未找到 Git 仓库", GitTodayCommitsLoader.getCommitDetail(IdeLauncher.project(dir), "HEAD"));
        TestRepo.create(dir).close();
        // With a repository present, an unknown revision gets its own message, which names it.
        assertEquals("未找到提交: no-such-commit", GitTodayCommitsLoader.getCommitDetail(IdeLauncher.project(dir), "no-such-commit"));
    }
}
