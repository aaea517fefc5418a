package org.talend.trr.runtime.function;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.time.temporal.Temporal;
import java.util.Date;
import java.util.Optional;
import java.util.regex.Pattern;

import org.talend.dataquality.semantic.model.DQCategory;
import org.talend.dataquality.semantic.snapshot.DictionarySnapshot;
import org.talend.dataquality.statistics.type.TypeInferenceUtils;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprLangFunction;
import org.talend.trr.runtime.exception.DQCategoryNotFoundException;
import org.talend.trr.runtime.model.NativeType;

/**
 * Checks if a value is of a semantic type of the dictionary snapshot, or of a native type.
 *
 * isOfType(email, 'EMAIL') //true for "jane@example.com"
 * isOfType(country, 'Country') //a category may be named by its label too
 * isOfType(age, 'integer') //native types: string, integer, double, boolean, date
 *
 * The snapshot is read from the interpreter store under {@value #DICTIONARY_SNAPSHOT}, where the
 * validation rule execution puts it. A type that is neither a category nor a native type throws
 * {@link DQCategoryNotFoundException}. An empty value is of no type.
 */
public class IsOfType implements ExprLangFunction {

    public static final String DICTIONARY_SNAPSHOT = "dictionarySnapshot";

    @Override
    public String getName() {
        return "isOfType";
    }

    @Override
    public Object call(ExprLangContext exprLangContext, Object... objects) {
        if (objects.length != 2) {
            throw new FunctionException(String.format("Wrong number of parameters (expected: 2, found: %d)", objects.length));
        }
        if (objects[1] == null) {
            throw new FunctionException("The type to check against is missing");
        }
        final String typeName = objects[1].toString();
        final Object value = objects[0];

        final DictionarySnapshot snapshot = (DictionarySnapshot) exprLangContext.getStore().get(DICTIONARY_SNAPSHOT);
        final Optional<DQCategory> category = findCategory(snapshot, typeName);
        if (category.isPresent()) {
            return value != null && isOfCategory(value.toString().trim(), category.get());
        }
        final NativeType nativeType = findNativeType(typeName)
                .orElseThrow(() -> new DQCategoryNotFoundException(typeName));
        return value != null && isOfNativeType(value, nativeType);
    }

    /**
     * A category is named by its name, else by its label.
     */
    private Optional<DQCategory> findCategory(DictionarySnapshot snapshot, String typeName) {
        if (snapshot == null) {
            return Optional.empty();
        }
        final DQCategory byName = snapshot.getCategoryMetadataByName(typeName);
        if (byName != null) {
            return Optional.of(byName);
        }
        return snapshot.getMetadata().values().stream().filter(cat -> typeName.equals(cat.getLabel())).findFirst();
    }

    private Optional<NativeType> findNativeType(String typeName) {
        try {
            return Optional.of(NativeType.valueOf(typeName.toUpperCase()));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    /**
     * A regular-expression category matches the whole value; a list category holds it, ignoring case.
     */
    private boolean isOfCategory(String text, DQCategory category) {
        if (text.isEmpty()) {
            return false;
        }
        if (category.getRegex() != null) {
            return Pattern.compile(category.getRegex()).matcher(text).matches();
        }
        return category.getValues().stream().anyMatch(text::equalsIgnoreCase);
    }

    private boolean isOfNativeType(Object value, NativeType nativeType) {
        final String text = value.toString().trim();
        switch (nativeType) {
        case INTEGER:
            return value instanceof Integer || value instanceof Long || value instanceof Short
                    || value instanceof Byte || TypeInferenceUtils.isInteger(text);
        case DOUBLE:
            return value instanceof Number || TypeInferenceUtils.isDouble(text);
        case BOOLEAN:
            return value instanceof Boolean || TypeInferenceUtils.isBoolean(text);
        case DATE:
            return value instanceof Temporal || value instanceof Date || isIsoDate(text);
        case STRING:
        default:
            return value instanceof CharSequence && !text.isEmpty();
        }
    }

    private boolean isIsoDate(String text) {
        try {
            LocalDate.parse(text);
            return true;
        } catch (DateTimeParseException e) {
            return false;
        }
    }
}
