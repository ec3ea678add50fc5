/*
 * Holds one clan member's nick, origin label, active flag, and first and last seen epoch
 * milliseconds; the package constructor stamps both times with one value.
 */
package cl.norsano.dioschat;

public final class ClanMember {
    public String username = "";
    public String source = "AUTOMATICO";
    public boolean active = true;
    public long firstSeenEpochMs = 0;
    public long lastSeenEpochMs = 0;

    public ClanMember() {
    }

    ClanMember(String username, String source, long now) {
        this.username = username;
        this.source = source;
        this.active = true;
        this.firstSeenEpochMs = now;
        this.lastSeenEpochMs = now;
    }
}
