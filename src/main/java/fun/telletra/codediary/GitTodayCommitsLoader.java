/*
 * Reads the Git repository in the project's root `.git` directory with JGit. It either lists the
 * configured user's commits inside a millisecond time window or renders one commit as display
 * text. Both public methods resolve the project path the same way. They report problems without
 * throwing: the list method returns an empty list, and the detail method returns a message string.
 */
package fun.telletra.codediary;

import com.intellij.openapi.project.Project;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.jetbrains.annotations.NotNull;

/**
 * 从项目文件系统的 .git 目录读取当前用户、[startMillis, endMillis] 时间段内的提交记录。
 */
public final class GitTodayCommitsLoader {

    /**
     * Private constructor: the class only offers static helpers.
     */
    private GitTodayCommitsLoader() {
    }

    /** 无 Git 或无提交时返回空列表。 */
    @NotNull
    public static List<CommitInfo> loadCommitsForCurrentUser(@NotNull Project project, long startMillis, long endMillis) {
        List<CommitInfo> result = new ArrayList<>();
        // Falls back to the base directory's path when the base path string is null.
        String basePath = project.getBasePath();
        if (basePath == null && project.getBaseDir() != null) {
            basePath = project.getBaseDir().getPath();
        }
        if (basePath == null) {
            return result;
        }
        // Only a `.git` directly under the base path is checked, so a repository rooted above the
        // project directory is not found.
        File gitDir = new File(basePath, ".git");
        if (!gitDir.exists()) {
            return result;
        }
        try (Repository repo = FileRepositoryBuilder.create(gitDir)) {
            String userName = repo.getConfig().getString("user", null, "name");
            String userEmail = repo.getConfig().getString("user", null, "email");
            // Unset `user.name` or `user.email` becomes an empty string, so the emptiness checks
            // below can skip a missing value without null tests.
            userName = userName != null ? userName.trim() : "";
            userEmail = userEmail != null ? userEmail.trim() : "";

        try (RevWalk walk = new RevWalk(repo)) {
            // `HEAD` resolves to null in a repository with no commits yet.
            ObjectId head = repo.resolve("HEAD");
            if (head == null) {
                return result;
            }
            walk.markStart(walk.parseCommit(head));
            // Newest-first order by commit time is what lets the loop stop at the first commit
            // older than `startMillis`.
            walk.sort(RevSort.COMMIT_TIME_DESC);

            for (RevCommit c : walk) {
                // Commit time is in seconds; multiplying by `1000L` keeps it a long, since
                // 1,700,000,000 × 1000 would overflow an int.
                long timeMillis = c.getCommitTime() * 1000L;
                // Commits newer than the window are skipped rather than ending the walk, because
                // older ones may still fall inside it.
                if (timeMillis > endMillis) {
                    continue;
                }
                if (timeMillis < startMillis) {
                    break;
                }
                // With neither name nor email configured, every commit in the window is kept
                // without an author check.
                if (!userName.isEmpty() || !userEmail.isEmpty()) {
                    PersonIdent author = c.getAuthorIdent();
                    if (author == null || !isCurrentUser(author.getName(), author.getEmailAddress(), userName, userEmail)) {
                        continue;
                    }
                }
                // Stores the full 40-character hash and the first message line.
                result.add(new CommitInfo(c.getName(), c.getShortMessage(), timeMillis));
            }
        }
        } catch (IOException ignored) {
            // 无 .git、不是仓库或读取失败时返回空列表
        }
        return result;
    }

    /** 按 hash 读取单条提交的作者、时间、完整 message。 */
    @NotNull
    public static String getCommitDetail(@NotNull Project project, @NotNull String hash) {
        String basePath = project.getBasePath();
        if (basePath == null && project.getBaseDir() != null) {
            basePath = project.getBaseDir().getPath();
        }
        if (basePath == null) {
            return "无法获取项目路径";
        }
        File gitDir = new File(basePath, ".git");
        if (!gitDir.exists()) {
            return "未找到 Git 仓库";
        }
        try (Repository repo = FileRepositoryBuilder.create(gitDir)) {
            // `resolve` also accepts abbreviated hashes and other revision strings, returning null
            // when nothing matches.
            ObjectId id = repo.resolve(hash);
            if (id == null) {
                return "未找到提交: " + hash;
            }
            try (RevWalk walk = new RevWalk(repo)) {
                RevCommit c = walk.parseCommit(id);
                PersonIdent author = c.getAuthorIdent();
                String name = author != null ? (author.getName() != null ? author.getName() : "") : "";
                String email = (author != null && author.getEmailAddress() != null) ? author.getEmailAddress() : "";
                // Email is appended in angle brackets only when present, giving e.g. `name <mail>`
                // or just `name`.
                String authorStr = name + (email.isEmpty() ? "" : " <" + email + ">");
                // The time is formatted in the JVM's default time zone.
                String timeStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(c.getCommitTime() * 1000L));
                String message = c.getFullMessage();
                if (message == null) {
                    message = c.getShortMessage();
                }
                if (message != null) {
                    message = message.trim();
                }
                return "Hash: " + c.getName() + "\n"
                        + "作者: " + authorStr + "\n"
                        + "时间: " + timeStr + "\n\n"
                        + (message != null ? message : "");
            }
        } catch (IOException e) {
            // Any I/O failure is turned into a readable message instead of propagating.
            return "读取失败: " + e.getMessage();
        }
    }

    /**
     * Exact, case-sensitive match on either name or email suffices; an empty configured value
     * never matches.
     */
    private static boolean isCurrentUser(String authorName, String authorEmail, String userName, String userEmail) {
        if (userName != null && !userName.isEmpty() && userName.equals(authorName)) {
            return true;
        }
        if (userEmail != null && !userEmail.isEmpty() && userEmail.equals(authorEmail)) {
            return true;
        }
        return false;
    }
}
