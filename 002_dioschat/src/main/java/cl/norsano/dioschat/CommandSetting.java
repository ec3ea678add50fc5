/*
 * Holds an on/off flag and a command template, and the two-argument constructor turns a null
 * template into an empty string.
 */
package cl.norsano.dioschat;

public final class CommandSetting {
    public boolean enabled = true;
    public String template = "";

    public CommandSetting() {
    }

    public CommandSetting(boolean enabled, String template) {
        this.enabled = enabled;
        this.template = template == null ? "" : template;
    }
}
