package fun.telletra.codediary;

/**
 * Immutable record of one commit's hash, subject and commit time, with null strings kept as empty.
 */
public final class CommitInfo {
    private final String hash;
    private final String subject;
    private final long commitTimeMillis;

    public CommitInfo(String hash, String subject, long commitTimeMillis) {
        // Storing null as an empty string keeps the length call in getShortHash from failing.
        this.hash = hash != null ? hash : "";
        this.subject = subject != null ? subject : "";
        this.commitTimeMillis = commitTimeMillis;
    }

    public String getHash() {
        return this.hash;
    }

    // First seven characters of the hash, or the whole hash if shorter
    public String getShortHash() {
        // For example, "abc12" comes back whole, and an empty hash gives an empty string.
        return this.hash.length() > 7 ? this.hash.substring(0, 7) : this.hash;
    }

    public String getSubject() {
        return this.subject;
    }

    public long getCommitTimeMillis() {
        return this.commitTimeMillis;
    }
}
