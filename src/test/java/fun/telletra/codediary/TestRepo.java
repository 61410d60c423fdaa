/*
 * Builds one repository with five empty commits, each given the same author and committer identity
 * and time. Tests can therefore name the commits by HEAD~n: HEAD is 更新 README and HEAD~4 is
 * 重构配置加载.
 */
package fun.telletra.codediary;

import java.io.File;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.StoredConfig;

/**
 * A git repository made for a test: 张三 is the configured user, 李四 commits beside him; two of
 * 张三's commits are today's, the others 2 and 10 days old.
 */
final class TestRepo {
    /**
     * Local midnight of the day the class loads, in the system zone; every commit time and range
     * in the tests is an offset from it.
     */
    static final long TODAY = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    static final long DAY = 24 * 60 * 60 * 1000L;
    static final long MINUTE = 60 * 1000L;

    private TestRepo() {
    }

    static Git create(File dir) throws Exception {
        Git git = Git.init().setDirectory(dir).call();
        StoredConfig config = git.getRepository().getConfig();
        config.setString("user", null, "name", "张三");
        config.setString("user", null, "email", "zhang@example.com");
        config.save();
        // Adding DAY / 2 puts the older commits at noon, well clear of range bounds that fall at
        // midnight.
        commit(git, "重构配置加载", "张三", TODAY - 10 * DAY + DAY / 2);
        commit(git, "修复登录页样式", "张三", TODAY - 2 * DAY + DAY / 2);
        // Today's three commits fall 30, 40 and 50 minutes after midnight, so newest first they
        // read 更新 README, 新增导出功能, 别人的提交.
        commit(git, "别人的提交", "李四", TODAY + 30 * MINUTE);
        commit(git, "新增导出功能\n\n支持导出为 CSV 与 Excel 两种格式。", "张三", TODAY + 40 * MINUTE);
        commit(git, "更新 README", "张三", TODAY + 50 * MINUTE);
        return git;
    }

    private static void commit(Git git, String message, String author, long millis) throws Exception {
        // Only 张三 gets the configured email, so only his commits match the user.
        String email = author.equals("张三") ? "zhang@example.com" : "li@example.com";
        PersonIdent who = new PersonIdent(author, email, Instant.ofEpochMilli(millis), ZoneId.systemDefault());
        // Empty commits are allowed because no file changes.
        git.commit().setMessage(message).setAuthor(who).setCommitter(who).setAllowEmpty(true).call();
    }
}
