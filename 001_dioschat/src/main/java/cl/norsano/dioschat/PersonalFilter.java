/*
 * Decides whether a message belongs in the personal or group view, using the active lists from
 * ChatTabsConfig.
 */
package cl.norsano.dioschat;

final class PersonalFilter {
  private PersonalFilter() {}

  static boolean matches(String rawMessage, String sender, ChatTabsConfig config) {
    boolean followedUser = TextMatchUtil.containsName(config.activePersonalUsers(), sender);
    boolean blocked = TextMatchUtil.containsAny(rawMessage, config.activePersonalBlockedTerms(), config.personalWholeWord);
    // Checks run in priority order: a followed sender with override set wins, then any blocked
    // term rejects, then a followed sender accepts, then the search terms decide. For example, a
    // followed sender with a blocked term gives false unless the override is set.
    if (followedUser && config.personalUsersOverrideBlockedTerms) return true;
    if (blocked) return false;
    if (followedUser) return true;
    if (config.activePersonalSearchTerms().isEmpty()) return false;
    return config.personalMatchAll
        ? TextMatchUtil.containsAll(rawMessage, config.activePersonalSearchTerms(), config.personalWholeWord)
        : TextMatchUtil.containsAny(rawMessage, config.activePersonalSearchTerms(), config.personalWholeWord);
  }

  static boolean matchesGroup(String sender, ChatTabsConfig config) {
    return TextMatchUtil.containsName(config.activeGroupUsers(), sender);
  }
}
