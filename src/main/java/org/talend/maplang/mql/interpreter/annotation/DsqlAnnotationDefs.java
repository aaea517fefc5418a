package org.talend.maplang.mql.interpreter.annotation;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;
import org.talend.maplang.mql.parser.model.annotations.MqlAnnotationNode;

/**
 * The annotation definitions listed in the META-INF/services/
 * org.talend.maplang.mql.interpreter.annotation.DsqlAnnotationDef files of the class path, by name.
 */
public final class DsqlAnnotationDefs {

    private static final Map<String, DsqlAnnotationDef> ANNOTATION_DEFS = new HashMap<>();

    static {
        for (DsqlAnnotationDef annotationDef : ServiceLoader.load(DsqlAnnotationDef.class,
                DsqlAnnotationDef.class.getClassLoader())) {
            ANNOTATION_DEFS.put(annotationDef.getName(), annotationDef);
        }
    }

    private DsqlAnnotationDefs() {
    }

    /**
     * @return the definition of the annotation's name
     * @throws MqlInterpreterException if no definition has that name
     */
    public static DsqlAnnotationDef get(MqlInterpreterContext context, MqlAnnotationNode annotationNode) {
        DsqlAnnotationDef annotationDef = ANNOTATION_DEFS.get(annotationNode.getName());
        if (annotationDef == null) {
            throw new MqlInterpreterException(
                    Messages.getMessage("DsqlAnnotation.unknownAnnotation", annotationNode.getName()),
                    context.getDslContent(), annotationNode.getRange());
        }
        return annotationDef;
    }

}
