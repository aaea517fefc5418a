package org.talend.trr.runtime.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.talend.dataquality.semantic.model.DQCategory;
import org.talend.dataquality.semantic.snapshot.DictionarySnapshot;

/**
 * Util class to manage semantic type within TRR where its description is done.
 */
public final class SemanticTypeUtils {

    /**
     * Matcher to find all parameters of isOfType maplang function
     *
     * Groups :
     *  1. the first parameter of {@code isOfType}
     *  2. the second parameter of {@code isOfType}
     *
     *  Example for the expression {@code isOfType(aColumn, 'Country')} :
     *
     *  <ul>
     *      <li>1 : {@code aColumn}</li>
     *      <li>2 : {@code 'Country'}</li>
     *  </ul>
     */
    public static final Pattern ISOFTYPE_PATTERN = Pattern.compile("isOfType\\((.*?),(.*?)\\)");

    /** This label is used when a semantic type (or data type) has been deleted from the dictionary and the rule referenced it. */
    public static final String DELETED_ST_PLACEHOLDER = "DELETED_TYPE__";
    /** This label is used when a semantic type (or data type) has incomplete data in the dictionary. */
    public static final String NON_COMPLETE_ST_PLACEHOLDER = "NON_COMPLETE_TYPE__";

    private SemanticTypeUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Find all quoted types (see {@link java.util.regex.Matcher#find()}) found as second parameter (see {@link #ISOFTYPE_PATTERN})
     * of isOfType function and starting with the given prefix, which is removed.
     * Each of these found dictionary types are then transformed to return its label if this dictionary type has one.
     *
     * Aimed for description.
     *
     * @param expression the TRR expression
     * @param prefix the prefix the types must start with
     * @param dictionarySnapshot the dictionary as {@link DictionarySnapshot}
     * @return the merged labels collection on string value type
     */
    public static Set<String> getTypeLabels(String expression, String prefix, DictionarySnapshot dictionarySnapshot) {
        final Matcher matcher = ISOFTYPE_PATTERN.matcher(expression);

        List<String> types = new ArrayList<>();
        while (matcher.find()) {
            // Trimmed so the quote test below sees the quote as the first character.
            types.add(matcher.group(2).trim());
        }

        return types.stream()
                .filter(t -> t.startsWith("'") || t.startsWith("\""))
                .map(p -> StringUtils.strip(p, "\"'").trim())
                .filter(p -> p.startsWith(prefix))
                .map(p -> p.substring(prefix.length()))
                .map(type -> {
                    final DQCategory dqCategory = dictionarySnapshot.getDQCategoryByName(type);
                    // A name unknown to the dictionary is kept as is rather than dropped, so the
                    // result never loses a type.
                    return dqCategory == null ? type : dqCategory.getLabel();
                }).collect(Collectors.toSet());
    }
}
