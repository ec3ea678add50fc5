/*
 * One configurable test inside a rule: the text it reads, the comparison, the value and a join
 * mode. Constructor nulls fall back to the field defaults, and copy duplicates all five fields,
 * including enabled.
 */
package cl.norsano.dioschat;

public final class RuleCondition {
    public boolean enabled = true;
    public RuleJoin join = RuleJoin.FIRST;
    public RuleTarget target = RuleTarget.MESSAGE;
    public RuleConditionType type = RuleConditionType.CONTAINS;
    public String value = "";

    public RuleCondition() {
    }

    public RuleCondition(RuleJoin join, RuleTarget target, RuleConditionType type, String value) {
        this.join = join == null ? RuleJoin.FIRST : join;
        this.target = target == null ? RuleTarget.MESSAGE : target;
        this.type = type == null ? RuleConditionType.CONTAINS : type;
        this.value = value == null ? "" : value;
    }

    public RuleCondition copy() {
        RuleCondition result = new RuleCondition(join, target, type, value);
        result.enabled = enabled;
        return result;
    }
}
