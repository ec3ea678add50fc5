/*
 * Record of one received chat line: its class_2561 text, category and sender, private-chat summary
 * data, personal/group/clan match flags and the rule evaluation computed for it.
 */
package cl.norsano.dioschat;

import net.minecraft.class_2561;

record StoredMessage(
    class_2561 text,
    MessageCategory category,
    String sender,
    boolean hiddenInTranquilo,
    PrivateAction privateAction,
    boolean incomingPrivate,
    String privateServerSummary,
    ServerSummaryTone privateServerTone,
    boolean showOriginalServerTextInPrivate,
    boolean matchesPersonal,
    boolean matchesGroup,
    boolean matchesClan,
    RuleEvaluation ruleEvaluation
) {}
