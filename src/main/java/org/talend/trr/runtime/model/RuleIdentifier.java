package org.talend.trr.runtime.model;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;

import org.talend.trr.runtime.Rule;

/**
 * Names a rule of a rules version by its id or by its name.
 */
public class RuleIdentifier {

    private final UUID id;

    private final String name;

    private final Long version;

    public RuleIdentifier(UUID id, Long version) {
        this(id, null, version);
    }

    public RuleIdentifier(String name, Long version) {
        this(null, name, version);
    }

    private RuleIdentifier(UUID id, String name, Long version) {
        this.id = id;
        this.name = name;
        this.version = version;
    }

    public Long getVersion() {
        return version;
    }

    /**
     * @return a test that accepts the rule with this id, or with this name when no id is given
     */
    public Predicate<Rule> asPredicate() {
        if (id != null) {
            return rule -> id.equals(rule.getId());
        }
        return rule -> Objects.equals(name, rule.getName());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        RuleIdentifier that = (RuleIdentifier) o;
        return Objects.equals(id, that.id) && Objects.equals(name, that.name)
                && Objects.equals(version, that.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, version);
    }

    @Override
    public String toString() {
        return "RuleIdentifier{" + (id != null ? id : name) + ", version=" + version + '}';
    }
}
