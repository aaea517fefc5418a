/*
 * Holds a rule's id, name, description, expression, semantic-types version and viability flag. It
 * is filled through setters, through fluent methods that return the same instance, or through
 * Jackson. During deserialization, a nested ruleMetadata object is unpacked into the top-level
 * fields. Unknown JSON properties are ignored.
 */
package org.talend.trr.runtime;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Rule {

    private UUID id;

    private String name;

    private String description;

    private String advancedExpression;

    private Long semanticTypesVersion;

    private Boolean viable;

    public Rule id(UUID id) {
        this.setId(id);
        return this;
    }

    /**
     * Stores the argument as advancedExpression despite the different method name.
     */
    public Rule fullExpression(String advancedExpression) {
        this.setAdvancedExpression(advancedExpression);
        return this;
    }

    /**
     * The primitive argument is boxed, so after this call viable is never null.
     */
    public Rule isViable(boolean isViable) {
        this.setViable(isViable);
        return this;
    }

    /**
     * Jackson calls this private method as the setter for the ruleMetadata key. A missing or
     * non-string id makes UUID.fromString or the cast throw, which fails deserialization. A
     * missing isViable key leaves viable null.
     */
    @JsonProperty("ruleMetadata")
    private void unpackRuleMetadata(Map<String, Object> ruleMetadata) {
        this.id = UUID.fromString((String) ruleMetadata.get("id"));
        this.name = (String) ruleMetadata.get("name");
        this.description = (String) ruleMetadata.get("description");
        this.viable = (Boolean) ruleMetadata.get("isViable");
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAdvancedExpression() {
        return advancedExpression;
    }

    public void setAdvancedExpression(String advancedExpression) {
        this.advancedExpression = advancedExpression;
    }

    public Long getSemanticTypesVersion() {
        return semanticTypesVersion;
    }

    public void setSemanticTypesVersion(Long semanticTypesVersion) {
        this.semanticTypesVersion = semanticTypesVersion;
    }

    public Boolean getViable() {
        return viable;
    }

    public void setViable(Boolean viable) {
        this.viable = viable;
    }

    /**
     * Depending on the {@link Rule#viable} set.
     * @return true by default if {@link Rule#viable} is not set either.
     */
    public boolean isViable() {
        // A null flag counts as viable. For example, null gives true, TRUE gives true and FALSE
        // gives false.
        return this.viable == null || this.viable;
    }
}
