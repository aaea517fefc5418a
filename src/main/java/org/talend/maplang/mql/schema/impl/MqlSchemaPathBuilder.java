/*
 * Gives each node of a schema tree its full path by walking the tree depth-first while a stack
 * holds the steps from the root. buildFullPaths pushes the input name as the first step. Record
 * fields, map entries and choice alternatives each push a step before visiting their child and pop
 * it afterwards, so the stack is empty again when the walk ends and the builder can be reused.
 * Each visited node stores a snapshot of the stack, bottom step first.
 */
package org.talend.maplang.mql.schema.impl;

import java.util.List;
import java.util.Stack;

import org.talend.maplang.el.parser.DslEscapeUtils;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.MqlSchemaField;
import org.talend.maplang.mql.schema.SchemaPath;

public class MqlSchemaPathBuilder {

    private Stack<SchemaPathStep> pathStepStack;

    public MqlSchemaPathBuilder() {
        pathStepStack = new Stack<>();
    }
    
    public void buildFullPaths(MqlSchema schema, String inputName) {
        pathStepStack.push(new SchemaPathStep(inputName));
        visitSchema(schema);
        pathStepStack.pop();
    }

    private SchemaPath buildSchemaPath() {
        return new SchemaPathImpl(pathStepStack.toArray(new SchemaPathStep[pathStepStack.size()]));
    }
    
    private void visitSchema(MqlSchema schema) {
    
        MqlSchema.SchemaType schemaType = schema.getSchemaType();
        if (schemaType.isPrimitive()) {
            visitPrimitive(schema);
        } else {
            switch (schemaType) {
                case ARRAY:
                    if (MqlSchemaUtils.isMap(schema, true)) {
                        visitMap(schema);
                    } else {
                        visitArray(schema);
                    }
                    break;
                case RECORD:
                    visitRecord(schema);
                    break;
                case CHOICE:
                    visitChoice(schema);
                    break;
                // Any other non-primitive type gets no path, and nothing below it is visited.
                default:
            }
        }
    }

    private void visitPrimitive(MqlSchema schema) {
        ((AbstractMqlSchema) schema).setFullPath(buildSchemaPath());
    }

    private void visitArray(MqlSchema schema) {
        ((AbstractMqlSchema) schema).setFullPath(buildSchemaPath());
        // No step is pushed here, so the item schema gets the same path as the array.
        visitSchema(((ArrayMqlSchema) schema).getItemSchema());
    }

    private void visitMap(MqlSchema schema) {
        ((AbstractMqlSchema) schema).setFullPath(buildSchemaPath());
        // An array shaped as a map puts its item under an extra step named entry.
        pathStepStack.push(new SchemaPathStep("entry", null, false));
        visitSchema(((ArrayMqlSchema) schema).getItemSchema());
        pathStepStack.pop();
    }

    private void visitRecord(MqlSchema schema) {
        RecordMqlSchema recordSchema = (RecordMqlSchema) schema;
        recordSchema.setFullPath(buildSchemaPath());
        List<MqlSchemaField> fields = recordSchema.getFields();
        for (MqlSchemaField field : fields) {
            visitField(field);
        }
    }

    private void visitField(MqlSchemaField field) {
        String fieldName = field.getName();
        String escapedName = null;
        // The escaped original name is passed only when the field has one; otherwise the step gets
        // null.
        if (field.hasOriginalName()) {
            escapedName = DslEscapeUtils.escapeFieldName(field.getOriginalName());
        }
        pathStepStack.push(new SchemaPathStep(fieldName, escapedName));
        visitSchema(field.getSchema());
        pathStepStack.pop();
    }

    private void visitChoice(MqlSchema schema) {
        ChoiceMqlSchema choiceSchema = (ChoiceMqlSchema) schema;
        choiceSchema.setFullPath(buildSchemaPath());
        List<MqlSchema> choiceTypes = choiceSchema.getChoiceTypes();
        int altIndex = 0;
        for (MqlSchema altSchema : choiceTypes) {
            // Alternatives are addressed by position as @0, @1 and so on, in the order that
            // getChoiceTypes returns them.
            pathStepStack.push(new SchemaPathStep("@" + altIndex));
            visitSchema(altSchema);
            pathStepStack.pop();
            altIndex += 1;
        }
    }
    
}
