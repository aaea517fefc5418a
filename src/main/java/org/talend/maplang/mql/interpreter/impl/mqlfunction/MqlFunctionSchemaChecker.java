package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.talend.maplang.el.parser.SeverityLevel;
import org.talend.maplang.el.parser.model.BaseBooleanExprModelVisitor;
import org.talend.maplang.el.parser.model.BaseExprModelVisitor;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.schema.MqlSchemaException;
import org.talend.maplang.mql.interpreter.expr.MqlParameterizedWithCallNode;
import org.talend.maplang.mql.interpreter.expr.SubQueryELNode;
import org.talend.maplang.mql.interpreter.impl.InputSchemaContext;
import org.talend.maplang.mql.schema.impl.AbstractMqlSchema;
import org.talend.maplang.mql.schema.impl.ArrayMqlSchema;
import org.talend.maplang.mql.schema.impl.ChoiceMqlSchema;
import org.talend.maplang.mql.schema.impl.InternalMqlSchema;
import org.talend.maplang.mql.schema.impl.MqlSchemaAlternative;
import org.talend.maplang.mql.schema.impl.MqlSchemaCompatibility;
import org.talend.maplang.mql.schema.impl.MqlSchemaUtils;
import org.talend.maplang.mql.schema.impl.RecordMqlSchema;
import org.talend.maplang.common.NullProgressMonitor;
import org.talend.maplang.common.ProgressMonitor;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.MqlSchema.SchemaType;
import org.talend.maplang.mql.schema.MqlSchemaField;
import org.talend.maplang.mql.schema.MqlUnknownSchemaException;
import org.talend.maplang.mql.parser.model.HPathNodeWithPredicates;
import org.talend.maplang.mql.parser.model.MqlModelUtils;

/**
 * Schema checker: checks schema compatibility between input record and output fields.
 *                 Also sets {@link MqlSchema} to the functions. 
 * <p>
 * Whilst schema checker uses interpreter context to log non fatal exceptions,
 * the method "void checkSchema(AbstractMqlFunction)" may throw a MqlSchemaException 
 * for fatal exceptions (when it is not possible to continue the visit).
 * 
 */
public class MqlFunctionSchemaChecker extends AbstractMqlFunctionVisitor<Boolean> {

	// The current output schema
	private MqlSchema currentMqlSchema;

	// The stack of internal schemas, used to save the current schema
	private Stack<InternalMqlSchema> mqlSchemaStack = new Stack<>();

	// The input schema context
	private InputSchemaContext inputSchemaContext;

	/**
	 * Constructor for schema checker.
	 * @param interpreterContext the interpreter context
	 * @param inputMqlSchema the input mql schema
	 * @param outputMqlSchema the output mql schema
	 */
	public MqlFunctionSchemaChecker(MqlInterpreterContext interpreterContext, MqlSchema inputMqlSchema,
			MqlSchema outputMqlSchema) {
		super(interpreterContext);
		currentMqlSchema = outputMqlSchema;
		inputSchemaContext = new InputSchemaContext(interpreterContext, inputMqlSchema);
	}
	
	/**
	 * Constructor for schema checker with an existing input schema context.
	 * @param interpreterContext the interpreter context
	 * @param inputSchemaContext the input schema context
	 * @param outputMqlSchema the output mql schema
	 */
	public MqlFunctionSchemaChecker(MqlInterpreterContext interpreterContext, InputSchemaContext inputSchemaContext,
			MqlSchema outputMqlSchema) {
		super(interpreterContext);
		currentMqlSchema = outputMqlSchema;
		// This shares the caller's input context, so aliases already in scope stay visible. The
		// nested check at 543 relies on this.
		this.inputSchemaContext = inputSchemaContext;
	}

	/**
	 * Check schema with default empty progress monitor.
	 * Throws {@link MqlSchemaException} for fatal exceptions.
	 * @param mqlFunction the mql function to check schema from
	 */
	public void checkSchema(AbstractMqlFunction mqlFunction) {
		checkSchema(mqlFunction, new NullProgressMonitor());		
	}
	
	/**
	 * Check schema.
	 * Throws {@link MqlSchemaException} for fatal exceptions.
	 * @param mqlFunction the mql function to check schema from
	 * @param monitor the progress monitor
	 */
	public void checkSchema(AbstractMqlFunction mqlFunction, ProgressMonitor monitor) {
		monitor.beginTask(Messages.getMessage("MqlFunction.checkOutputSchema"), -1);
		try {
			// Fatal schema errors propagate to the caller, and the monitor is closed either way.
			mqlFunction.accept(this);
		} finally {
			monitor.done();
		}
	}

	@Override
	public Boolean visitRoot(MainFunction mainFunction) {
		mainFunction.setOutputMqlSchema(currentMqlSchema);
		return mainFunction.getSingleChild().accept(this);
	}

	@Override
	public Boolean visitRecord(RecordFunction recordFunction) {
		// Only record or choice outputs can receive a record. Any other type is a fatal production
		// error.
		SchemaType type = currentMqlSchema.getSchemaType();
		if (type == SchemaType.RECORD) {
			RecordMqlSchema recordSchema = (RecordMqlSchema) currentMqlSchema;
			checkRecordFields(recordFunction, recordSchema);
			return visitRecord(recordFunction, recordSchema, false);
		} else if (type == SchemaType.CHOICE) {
			return visitChoiceForRecord(recordFunction, (ChoiceMqlSchema) currentMqlSchema);
		} else {
			throw new MqlSchemaException(Messages.getMessage("MqlSchema.productionError", SchemaType.RECORD, type));
		}
	}

	protected void checkRecordFields(RecordFunction recordFunction, RecordMqlSchema recordSchema) {
		for (int i = 0; i < recordFunction.getChildrenSize(); i++) {
			AbstractMqlFunction mqlFunc = recordFunction.getChild(i);
			if (mqlFunc instanceof AssignFunction) {
				AssignFunction assignFunc = (AssignFunction) recordFunction.getChild(i);
				String fieldname = assignFunc.getTargetName();
				if (!recordSchema.hasField(fieldname)) {
					// Check if the record schema has the field
					throw new MqlSchemaException(Messages.getMessage("MqlSchema.unknownRecordField", fieldname), getDslContent(),
							assignFunc.getTargetFieldRange());
				}
			}
		}
	}

	protected boolean visitRecord(RecordFunction recordFunction, RecordMqlSchema recordSchema, boolean recordAlt) {
		recordFunction.setOutputMqlSchema(recordSchema);
		// Save the inputSchemaContext
		InputSchemaContext currentInputSchemaCtx = inputSchemaContext;
		for (int i = 0; i < recordFunction.getChildrenSize(); i++) {
			AbstractMqlFunction mqlFunc = recordFunction.getChild(i);
			if (mqlFunc instanceof AssignFunction) {
				AssignFunction assignFunc = (AssignFunction) recordFunction.getChild(i);
				String fieldname = assignFunc.getTargetName();
				MqlSchemaField field = recordSchema.getField(fieldname);
				// This pushes the field's schema. It is popped in the finally block below, so the
				// stack stays balanced even when the assignment fails.
				updateCurrent(field);
				try {
					// Output element tracking is entered and exited only for records directly
					// under the main function, and always in matching pairs.
					if (recordFunction.hasMainFunctionParent()) {
						getInterpreterContext().enterOutputElement(fieldname);
					}
					assignFunc.accept(this);
				} catch (MqlSchemaException e) {
					// In the normal case a field error is reported through fatal() and the
					// remaining fields are still checked. Within a choice alternative it is
					// rethrown so visitChoiceForRecord can reject the alternative.
					if (recordAlt) {
						// When the record is an alternative => fatal error
						throw e;
					} else {
						// Normal case: log exception
						getInterpreterContext().fatal(e);
					}
				} finally {
					if (recordFunction.hasMainFunctionParent()) {
						getInterpreterContext().exitOutputElement();
					}
					restoreCurrent();					
				}				
			} else if (mqlFunc instanceof AbstractLetFunction) {
				visitLet((AbstractLetFunction) mqlFunc);
			} else if (mqlFunc instanceof AbstractSetFunction) {
				visitSet((AbstractSetFunction) mqlFunc);
			}
			
			// Restore the inputSchemaContext
			inputSchemaContext = currentInputSchemaCtx;
		}
		return true;
	}

	protected boolean visitChoiceForRecord(RecordFunction recordFunction, ChoiceMqlSchema choiceSchema) {
		// Null alternatives and non-record alternatives cannot match a record literal.
		for (MqlSchemaAlternative alternative : choiceSchema.getNotNullAlternatives()) {
			MqlSchema altSchema = unref(alternative.getSchema());
			if (altSchema.getSchemaType() != SchemaType.RECORD) {
				continue;
			}
			RecordMqlSchema recordAltSchema = (RecordMqlSchema) altSchema;
			try {
				// An alternative whose fields do not include every assigned target is skipped
				// without being visited. This also keeps getField in visitRecord from returning
				// null for an assigned name.
				checkRecordFields(recordFunction, recordAltSchema);
			} catch (MqlSchemaException e) {
				continue;
			}
			try {
				updateCurrent(recordAltSchema);
				// recordAlt=true makes any field error abort this alternative so the next one is
				// tried. restoreCurrent in the finally block still runs after the successful
				// return.
				return visitRecord(recordFunction, recordAltSchema, true);
			} catch (MqlSchemaException e) {
			} finally {
				restoreCurrent();
			}
		}		
		// No record alternative accepted every field of this record.
		throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalidAlternativeInChoice"));
	}

	@Override
	public Boolean visitAssign(AssignFunction assignFunction) {
		assignFunction.setOutputMqlSchema(currentMqlSchema);
		return assignFunction.getSingleChild().accept(this);
	}

	// Conditional function
	@Override
	public Boolean visitConditional(ConditionalFunction conditionalFunction) {
		// Check conditions
		for (ELNode conditionNode : conditionalFunction.getConditionNodes()) {
			visitELNode(inputSchemaContext, conditionNode, SeverityLevel.ERROR);
		}
		// Check and visit children
		for (int i = 0; i < conditionalFunction.getChildrenSize(); i++) {
			AbstractMqlFunction childFunc = conditionalFunction.getChild(i);

			// Here, we don't know if condition is really true or false => 
			//  reset the input context and array index counter
			InputSchemaContext currentInputSchemaContext = inputSchemaContext;
			int currentArrayIndexCounter = getArrayIndexCounter(conditionalFunction);

			childFunc.accept(this);
			
			inputSchemaContext = currentInputSchemaContext;
			setArrayIndexCounter(conditionalFunction, currentArrayIndexCounter);
		}
		return true;
	}

	private void visitFunctionWithChoice(AbstractMqlFunction func, ChoiceMqlSchema choiceSchema) {
		visitFunctionWithSchemaList(func, choiceSchema.getChoiceTypes());
	}

	private void visitFunctionWithSchemaList(AbstractMqlFunction func, List<MqlSchema> schemaList) {
		boolean found = false;
		// Enter a compatibility check context
		enterCompatibilityCheckContext();
		// Primitive incompatibilities are collected and checked again afterwards,
		//  so non primitive types are checked first
		try {
			// Check non primitive types first
			List<MqlSchema> schemaToCheckAgain = new ArrayList<>();
			// The first pass tries each schema with primitive compatibility off. It returns at the
			// first schema whose visit succeeds. Schemas that failed only on a primitive mismatch
			// are collected in schemaToCheckAgain.
			found = visitInternalSchemaList(func, schemaList, schemaToCheckAgain);
			// Checking again primitive types ? 
			if (!found && !schemaToCheckAgain.isEmpty()) {
				// Yes: set compatibility force to true and visit to check primitive types
				setForcePrimitiveCompatibility(true);
				// Passing null stops further collection. In this forced pass, a primitive failure
				// only skips the schema.
				found = visitInternalSchemaList(func, schemaToCheckAgain, null);
			}
		} finally {
			// Exit the compatibility check context
			exitCompatibilityCheckContext();
		}
		// This is reached when neither pass matched, including when schemaList is empty.
		if (!found) {
			throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalidAlternativeInChoice"));
		}
	}

	private boolean visitInternalSchemaList(AbstractMqlFunction func, List<MqlSchema> schemaList,
			List<MqlSchema> schemaToCheckAgain) {
		boolean found = false;
		for (MqlSchema schema : schemaList) {
			// Save the inputSchemaContext
			InputSchemaContext currentInputSchemaContext = inputSchemaContext;
			int currentArrayIndexCounter = getArrayIndexCounter(func);

			updateCurrent(schema);
			// The first successful visit wins, and later schemas are never tried. Errors other
			// than primitive ones just move on to the next schema.
			try {
				func.accept(this);
				found = true;
				return found;
			} catch (PrimitiveCompatibilityException e1) {
				// We visit primitive type during a second attempt
				if (schemaToCheckAgain != null) {
					schemaToCheckAgain.add(schema);
				}
			} catch (MqlSchemaException e2) {
			} finally {
				// The finally block runs on success as well. Every attempt, including the winning
				// one, leaves the output schema, the input context and the array index counter as
				// they were before the loop.
				restoreCurrent();
				// Restore the inputSchemaContext
				inputSchemaContext = currentInputSchemaContext;
				setArrayIndexCounter(func, currentArrayIndexCounter);
			}
		}
		return found;
	}
	
	@Override
	public Boolean visitExpression(ExpressionEvalFunction exprEvalFunction) {
		// Evaluate the expression
		MqlSchema exprSchema = visitELNode(inputSchemaContext, exprEvalFunction.getExprNode(), SeverityLevel.ERROR);
		// Check compatibility between the expression schema and the current schema
		if (exprSchema != null) {
			// Outside a choice check, primitive types count as compatible. Inside one, they count
			// only on the second, forced pass. For example, on the first pass over a choice of
			// record and string, a string mismatch is deferred rather than accepted.
			boolean primitiveAreCompatible = !isCompatibilityCheckInProgress() || isForcePrimitiveCompatibility();
			boolean needToCheckAgain = isCompatibilityCheckInProgress() && !isForcePrimitiveCompatibility();
			MqlSchemaCompatibility schemaCompatibility = new MqlSchemaCompatibility();
			schemaCompatibility.setPrimitiveAreCompatible(primitiveAreCompatible);
			try {
				schemaCompatibility.check(exprSchema, currentMqlSchema);
			} catch (MqlUnknownSchemaException e1) {
				// Unknown schema: nothing to check
			} catch (MqlSchemaException e) {
				// Inside a choice check the failure must propagate so the caller can try the next
				// alternative. On the first pass it is wrapped as PrimitiveCompatibilityException
				// so the alternative is queued for the forced second pass.
				if (isCompatibilityCheckInProgress()) {
					if (needToCheckAgain) {
						throw new PrimitiveCompatibilityException(e);
					} else {
						// Here: inside choice type checking
						throw e;
					}
				} else {
					// The literal [] has no item type, so checking it against any array schema is
					// not reported.
					if (exprEvalFunction.isEmptyArrayExpr() && currentMqlSchema.getSchemaType().isArray()) {
						// case: [] => ignore incompatibility on array item type
					} else {
						// The schemas are incompatible
						MqlSchemaException ex = new MqlSchemaException(
								Messages.getMessage("MqlSchema.incompatibleSchema", exprSchema, currentMqlSchema), e,
								getDslContent(), exprEvalFunction.getRange());
						getInterpreterContext().logException(ex);
					}
				}
			} 
		}
		// The output schema is set even when the expression had no schema or was incompatible.
		exprEvalFunction.setOutputMqlSchema(currentMqlSchema);
		return true;
	}

	/**
	 * @return true if the current MQL schema is the root output schema
	 */
	protected boolean isRootSchema() {
		// The stack is empty only while the current schema is the output schema given to the
		// constructor. This is unless a from at the root has replaced it with the virtual array.
		return mqlSchemaStack.isEmpty();
	}

	/**
	 * Examples:
	 * 	from A select ... => output: array[ ... ]
	 *  from B.C select ...
	 */
	@Override
	public Boolean visitFrom(FromFunction fromFunction) {
		// If the current output type is a choice schema => choice compat. check
		if (currentMqlSchema.getSchemaType() == SchemaType.CHOICE) {
			ChoiceMqlSchema choiceMqlSchema = (ChoiceMqlSchema) currentMqlSchema;
			// fromUnion=false means the choice types are used as they are, without array wrapping.
			visitFromFunctionWithChoice(fromFunction, choiceMqlSchema, false);
			return true;
		}

		// Check if there is a "flatten selection variant" on the current stream: f(x)[].g(y)[]...
		//  then register the number of array wrapper ([]...[]) 
		int arrayIndexCounter = incrementArrayIndexCounter(fromFunction);
		if (arrayIndexCounter > 0) {
			getFirstCollectFunction(fromFunction).setArrayWrapperCount(arrayIndexCounter);
		}

		// Check outside the pure aggregation context
		if (!isPureAggregationContext(fromFunction)) {
			if (arrayIndexCounter == 0) {
				// Without any "flatten selection" on "from" -> the current schema must be an "array" schema
				SchemaType type = currentMqlSchema.getSchemaType();
				if (type != SchemaType.ARRAY) {
					// Only the root output may be a non-array here. Deeper in the tree, a from
					// without flattening must produce an array.
					if (!isRootSchema()) {
						// The schema must be an array otherwise it is a schema error
						throw new MqlSchemaException(
								Messages.getMessage("MqlSchema.productionError", SchemaType.ARRAY, type));
					}
					// The current schema is not yet a "array" schema 
					// E.g. from A select ...
					//   we switch currentMqlSchema to the virtual array schema to continue correctly
					ArrayMqlSchema rootArraySchema = new ArrayMqlSchema();
					// From this point the root is treated as array[output], so the collect below
					// checks each item against the declared root schema.
					rootArraySchema.setItemSchema(currentMqlSchema);
					currentMqlSchema = rootArraySchema;
				}
			}
		}
		// Decrement the array index counter incremented above
		decrementArrayIndexCounter(fromFunction);

		// Visit the source expression, if any
		if (fromFunction.hasExpressionSourceNode()) {
			visitELNode(inputSchemaContext, fromFunction.getSourceNode(), SeverityLevel.FATAL);
		}
		// Add the source alias in the current scope.
		try {
			// Aliases added here stay in scope for the rest of this stream. Callers that need
			// isolation save and restore inputSchemaContext themselves.
			inputSchemaContext = inputSchemaContext.enterFromContext(fromFunction.getSourceNode(),
					fromFunction.getSourcePath(), fromFunction.getAlias());
		} catch (MqlSchemaException e) {
			// The exception is rethrown with the source range so the error points at the from
			// source rather than its cause.
			throw new MqlSchemaException(e.getMessage(), e, getDslContent(), fromFunction.getSourceRange());
		}

		// The output schema of the "from function" is the same than the current
		// schema (after the above verification)
		fromFunction.setOutputMqlSchema(currentMqlSchema);

		return visitSingleChild(fromFunction);
	}

	/**
	 * Examples:
	 * 	from A
	 *   |- with B.C as var1
	 *   |  select ...
	 *   |- unnest var1.D as var2.E
	 *      select ...
	 */
	@Override
	public Boolean visitUnnest(UnnestFunction unnestFunction) {
		// Visit the source expression, if any
		if (unnestFunction.hasExpressionSourceNode()) {
			visitELNode(inputSchemaContext, unnestFunction.getSourceNode(), SeverityLevel.FATAL);
		}
		// Add the source alias in the current scope.
		try {
			inputSchemaContext = inputSchemaContext.enterUnnestContext(unnestFunction.getSourceNode(),
					unnestFunction.getSourcePath(), unnestFunction.getAlias());
		} catch (MqlSchemaException e) {
			throw new MqlSchemaException(e.getMessage(), e, getDslContent(), unnestFunction.getSourceRange());
		}
		return visitStandardStreamFunction(unnestFunction);
	}

	@Override
	public Boolean visitIndex(IndexFunction indexFunction) {
		return visitStandardStreamFunction(indexFunction);
	}

	@Override
	public Boolean visitLet(AbstractLetFunction letFunction) {
		visitELNode(inputSchemaContext, letFunction.getExprNode(), SeverityLevel.ERROR);
		if (letFunction.hasSingleChild()) {
			return visitStandardStreamFunction(letFunction);
		} else {
			letFunction.setOutputMqlSchema(currentMqlSchema);
			return true;
		}
	}

	@Override
	public Boolean visitSet(AbstractSetFunction setFunction) {
		visitELNode(inputSchemaContext, setFunction.getExprNode(), SeverityLevel.ERROR);
		if (setFunction.hasSingleChild()) {
			return visitStandardStreamFunction(setFunction);
		} else {
			setFunction.setOutputMqlSchema(currentMqlSchema);
			return true;
		}
	}

	/**
	 * Visitor for expression external nodes: sub-queries, path predicates and parameterized with calls
	 */
	@Override
	protected void visitELNodeForExternalNodes(ELNode node) {
		// Nothing to visit for nodes carrying these tags
		if (node.hasTags("noSubQuery", "noArrayPredicate", "noParamWithCall")) {
			return;
		}

		BaseBooleanExprModelVisitor subQueryVisitor = new BaseBooleanExprModelVisitor(BaseExprModelVisitor.ConditionalExprVisitPolicy.ALL) {

			@Override
			public Boolean visitExternal(ELNode node) {
				if (node instanceof SubQueryELNode) {
					SubQueryELNode subQueryELNode = (SubQueryELNode) node;

					// Save the inputSchemaContext
					InputSchemaContext currentInputSchemaCtx = inputSchemaContext;
					// Sub-queries are visited with a schema builder, not checked against the
					// current output schema.
					MqlFunctionSchemaBuilder subQuerySchemaBuilder = new MqlFunctionSchemaBuilder(getInterpreterContext(), inputSchemaContext);
					subQueryELNode.getFunction().accept(subQuerySchemaBuilder);
					// Restore the inputSchemaContext
					inputSchemaContext = currentInputSchemaCtx;
					
				} else if (node instanceof HPathNodeWithPredicates) {
					HPathNodeWithPredicates hPathNodeWithPredicates = (HPathNodeWithPredicates) node;
					List<ELNode> predicates = hPathNodeWithPredicates.getPredicates();
					for (ELNode predicate : predicates) {
						predicate.accept(this);
					}					
				} else if (node instanceof MqlParameterizedWithCallNode) {
					// For parameterized with call: this is a strict visit
					MqlParameterizedWithCallNode paramWithCallNode = (MqlParameterizedWithCallNode) node;
					if (paramWithCallNode.hasFunction()) {
						String name = paramWithCallNode.getName();
						ELNode[] paramNodes = paramWithCallNode.getParameterNodes();
						MqlSchema[] paramSchemas = new MqlSchema[paramNodes.length];

						// Save the inputSchemaContext
						InputSchemaContext currentInputSchemaCtx = inputSchemaContext;

						// Visit and build parameter schemas
						for (int i = 0; i < paramNodes.length; i++) {
							paramSchemas[i] = visitELNode(inputSchemaContext, paramNodes[i], SeverityLevel.ERROR);		
							// Restore the inputSchemaContext
							inputSchemaContext = currentInputSchemaCtx;
						}

						// Update the context 
						inputSchemaContext = inputSchemaContext.enterParameterizedWithCallContext(name, paramSchemas);
						paramWithCallNode.setParametersSchema((RecordMqlSchema) inputSchemaContext.getMqlSchema());
						
						// Here: the records are created dynamically.
						// We must ensure that the schema of the first record is correct (because it is the reference schema).
						// When the schema is already registered, we should check the compatibility between
						//  the existing schema (reference) and the new schema.
						
						String paramSchemaId = getInterpreterContext().getParameterizedWithMqlSchemaId(name);
						MqlSchema registeredMqlSchema = getInterpreterContext().getMqlSchemaRegistry().get(paramSchemaId);
						if (registeredMqlSchema == null) {
							// The schema is not yet in the registry
							
							if (MqlModelUtils.isInsideCondition(node)) {
								// Here: case of condition: the first record can be null.
																
								// Build the schema
								// Save the inputSchemaContext
								InputSchemaContext localInputSchemaCtx = inputSchemaContext;
								MqlFunctionSchemaBuilder builder = new MqlFunctionSchemaBuilder(getInterpreterContext(),
										inputSchemaContext);
								paramWithCallNode.getFunction().accept(builder);
								// Restore the inputSchemaContext
								inputSchemaContext = localInputSchemaCtx;
								// Register the schema
								AbstractMqlSchema functionMqlSchema = (AbstractMqlSchema) paramWithCallNode
										.getFunction().getOutputMqlSchema();
								// setName changes the schema object that is registered, which may
								// be the current output schema itself.
								functionMqlSchema.setName(name);
								getInterpreterContext().getMqlSchemaRegistry().register(paramSchemaId, functionMqlSchema);
							} else {
								// Register the current schema as the reference schema
								AbstractMqlSchema functionMqlSchema = (AbstractMqlSchema) currentMqlSchema;
								functionMqlSchema.setName(name);
								getInterpreterContext().getMqlSchemaRegistry().register(paramSchemaId, functionMqlSchema);
								
								// Check the schema
								paramWithCallNode.getFunction().accept(MqlFunctionSchemaChecker.this);		
							}
						} else {
							// A separate checker gets its own schema stack, rooted at the
							// registered schema. The schema stack of this checker is left
							// untouched.
							if (MqlModelUtils.isInsideCondition(node)) {
								// Here: case of condition
								MqlFunctionSchemaChecker checker = new MqlFunctionSchemaChecker(
										getInterpreterContext(), inputSchemaContext, registeredMqlSchema);
								checker.checkSchema(paramWithCallNode.getFunction());
							} else {
								// Check the schema
								paramWithCallNode.getFunction().accept(MqlFunctionSchemaChecker.this);
							}
						}
						// Restore the inputSchemaContext
						inputSchemaContext = currentInputSchemaCtx;
					}
				}
				// This continues the default traversal, so nested external nodes are also reached.
				return super.visitExternal(node);
			}
		};
		
		node.accept(subQueryVisitor);
	}

	/**
	 * Example:
	 * 	select x1, x2, x3, ...
	 *  where boolean_expr1, boolean_expr2, boolean_expr3, ...
	 */
	@Override
	public Boolean visitWhere(WhereFunction whereFunction) {
		visitELNode(inputSchemaContext, whereFunction.getWhereExprNode(), SeverityLevel.ERROR);
		return visitStandardStreamFunction(whereFunction);
	}

	@Override
	public Boolean visitJoin(AbstractJoinFunction joinFunction) {
		// Ensure all expressions are valid
		if (joinFunction.hasExpressionSourceNode()) {
			visitELNode(inputSchemaContext, joinFunction.getSourceNode(), SeverityLevel.FATAL);
		}
		try {
			inputSchemaContext = inputSchemaContext.enterJoinContext(joinFunction.getSourceNode(),
					joinFunction.getSourcePath(), joinFunction.getAlias());
		} catch (MqlSchemaException e) {
			throw new MqlSchemaException(e.getMessage(), e, getDslContent(), joinFunction.getSourcePathRange());
		}
		visitELNode(inputSchemaContext, joinFunction.getJoinConditionExpr(), SeverityLevel.ERROR);

		return visitStandardStreamFunction(joinFunction);
	}

	@Override
	public Boolean visitOrderBy(OrderByFunction orderByFunction) {
		visitELNode(inputSchemaContext, orderByFunction.getOrderByExpr(), SeverityLevel.ERROR);
		return visitStandardStreamFunction(orderByFunction);
	}

	@Override
	public Boolean visitLimit(LimitFunction limitFunction) {
		visitELNode(inputSchemaContext, limitFunction.getLimitExprNode(), SeverityLevel.ERROR);
		return visitStandardStreamFunction(limitFunction);
	}

	@Override
	public Boolean visitOffset(OffsetFunction offsetFunction) {
		visitELNode(inputSchemaContext, offsetFunction.getOffsetExprNode(), SeverityLevel.ERROR);
		return visitStandardStreamFunction(offsetFunction);
	}

	protected Boolean visitCollect(AbstractCollectFunction collectFunction) {
		SchemaType type = currentMqlSchema.getSchemaType();
		// For an array, the collect keeps the array as its output and its child is checked per
		// item. Otherwise the child is checked against the current schema itself.
		if (type == SchemaType.ARRAY) {
			ArrayMqlSchema arrayMqlSchema = (ArrayMqlSchema) currentMqlSchema;
			collectFunction.setOutputMqlSchema(currentMqlSchema);
			MqlSchema arrayItemType = arrayMqlSchema.getItemSchema();
			updateCurrent(arrayItemType);
			try {
				visitSingleChild(collectFunction);
			} finally {
				restoreCurrent();
			}
		} else {
			collectFunction.setOutputMqlSchema(currentMqlSchema);
			return visitSingleChild(collectFunction);
		}
		return true;
	}

	/**
	 * Example:
	 * 	from A
	 *  map{ ... } as alias1, var.alias2, ...
	 *  collect[]
	 *   select ...
	 */
	@Override
	public Boolean visitMapAndCollect(MapAndCollectFunction mapAndCollectFunction) {
		return visitCollect(mapAndCollectFunction);
	}

	/**
	 * Flat select with "new array" context.
	 * Examples:
	 * 	from A
	 *   select ...
	 *   collect[] -+
	 *              |
	 *   select ...<-
	 * 
	 * 	from A
	 *  group by x1, x2, ...
	 *  partial
	 *  select ...
	 *  collect[] -+
	 *             |
	 *  select ...<-
	 * 
	 */
	@Override
	public Boolean visitPartialAggregation(PartialAggregationCollectFunction partialAggregationCollectFunction) {
		return visitCollect(partialAggregationCollectFunction);
	}

	/**
	 * Example:
	 * 	from A
	 *  ...
	 *  aggregate[]
	 *   select ...
	 */
	@Override
	public Boolean visitFullAggregation(FullAggregationCollectFunction fullAggregationCollectFunction) {
		// Under a group by, aggregate[] behaves as a plain stream step and keeps the current
		// schema instead of descending into array items.
		if (fullAggregationCollectFunction.getParent() instanceof GroupByCollectFunction) {
			// Here: case of
			// 	from ...
			//  group by ...
			//  aggregate[] <= "aggregate[]" of the "group by" translates this way
			//   select ...
			//  where ... <= here there is an expr eval function !
			//  as AAA
			return visitStandardStreamFunction(fullAggregationCollectFunction);
		} else {
			return visitCollect(fullAggregationCollectFunction);
		}
	}

	/**
	 * Example:
	 * 	from A
	 *  group by [x1, x2, ...]
	 *   <GroupByCollectFunction>
	 *    select...
	 */
	@Override
	public Boolean visitGroupBy(GroupByCollectFunction groupByFunc) {
		// Key expressions are checked in the context before grouping. Only afterwards are the
		// group keys entered as the new context.
		groupByFunc.getGroupByExprs().stream().forEach(e -> visitELNode(inputSchemaContext, e, SeverityLevel.FATAL));
		try {
			inputSchemaContext = inputSchemaContext.enterGroupByContext(groupByFunc.getGroupByKeys(), null);
		} catch (MqlSchemaException e) {
			throw new MqlSchemaException(e.getMessage());
		}

		visitELNodesInGroupByContext(inputSchemaContext, groupByFunc);
		return visitCollect(groupByFunc);
	}

	/**
	 * Example:
	 * 	from A
	 *  group by [x1, x2, ...] as B
	 *   <GroupByGroupAsCollectFunction>
	 *    select...
	 */
	@Override
	public Boolean visitGroupByGroupAs(GroupByGroupAsCollectFunction groupByGroupAsFunc) {
		groupByGroupAsFunc.getGroupByExprs().stream().forEach(e -> visitELNode(inputSchemaContext, e, SeverityLevel.FATAL));
		try {
			inputSchemaContext = inputSchemaContext.enterGroupByContext(groupByGroupAsFunc.getGroupByKeys(),
					groupByGroupAsFunc.getGroupAs());
		} catch (MqlSchemaException e) {
			throw new MqlSchemaException(e.getMessage());
		}

		visitELNodesInGroupByContext(inputSchemaContext, groupByGroupAsFunc);
		return visitCollect(groupByGroupAsFunc);
	}

	/**
	 * Visits an array function according to its merge type.
	 */
	@Override
	public Boolean visitArray(ArrayFunction arrayFunction) {
		switch (arrayFunction.getMergeType()) {
		case NONE:
			return visitStandardArrayFunction(arrayFunction);
		case UNION_ALL:
		case UNION_ALL_ENTRY:
			return visitAbstractUnionAll(arrayFunction);
		// This is reached only for a merge type other than NONE, UNION_ALL or UNION_ALL_ENTRY.
		default:
			throw new MqlSchemaException(
					Messages.getMessage("ArrayFunction.unsupportedMergeType", arrayFunction.getMergeType()));
		}
	}

	/**
	 * Examples:
	 * 
	 * []: array containing an empty record:
	 * <pre>
	 * .target"last" (store.bike) []
	 *   select {
	 *     "item1": null
	 *   }
	 * </pre>
	 * 
	 * [el1, el2, ...]:
	 * <pre>
	 * .target"last" (store.bike).[]
	 *   select {
	 *     "item1": el1 @ something + 1,
	 *     "item2": el2
	 *   }
	 * </pre>
	 * 
	 * [] [el1, el2, ...]:
	 * <pre>
	 * .target"last" (store.bike).[[]
	 *   select {
	 *     "item1": el1,
	 *     "item2": el2
	 *   }
	 * </pre>
	 */
	protected Boolean visitStandardArrayFunction(ArrayFunction arrayFunction) {
		SchemaType type = currentMqlSchema.getSchemaType();
		if (type == SchemaType.ARRAY) {
			ArrayMqlSchema arrayMqlSchema = (ArrayMqlSchema) currentMqlSchema;
			arrayFunction.setOutputMqlSchema(arrayMqlSchema);
			MqlSchema arrayItemSchema = arrayMqlSchema.getItemSchema();
			// With a choice item type, each item is matched independently, so items of one array
			// may satisfy different alternatives.
			if (arrayItemSchema.getSchemaType() == SchemaType.CHOICE) {
				visitStandardArrayItemsWithChoice(arrayFunction, (ChoiceMqlSchema) arrayItemSchema);
			} else {
				visitStandardArrayItems(arrayFunction, arrayItemSchema);
			}
		} else if (type == SchemaType.CHOICE) {
			ChoiceMqlSchema choiceMqlSchema = (ChoiceMqlSchema) currentMqlSchema;
			visitFunctionWithChoice(arrayFunction, choiceMqlSchema);
		} else {
			throw new MqlSchemaException(Messages.getMessage("MqlSchema.productionError", SchemaType.ARRAY, type));
		}
		return true;
	}

	/**
	 * Visiting standard children: items or sub-function
	 * 
	 * @param arrayFunction the function
	 * @param itemSchema    the array item schema
	 */
	protected void visitStandardArrayItems(ArrayFunction arrayFunction, MqlSchema itemSchema) {
		// Each item is checked from the same item schema, pushed and popped per item.
		for (int i = 0; i < arrayFunction.getChildrenSize(); i++) {
			AbstractMqlFunction itemFunc = arrayFunction.getChild(i);
			updateCurrent(itemSchema);
			try {
				itemFunc.accept(this);
			} finally {
				restoreCurrent();
			}
		}
	}

	/**
	 * Visiting standard children: items or sub-function
	 * 
	 * @param arrayFunction    the function
	 * @param choiceItemSchema the choice schema for the item
	 */
	protected void visitStandardArrayItemsWithChoice(ArrayFunction arrayFunction, ChoiceMqlSchema choiceItemSchema) {
		for (int i = 0; i < arrayFunction.getChildrenSize(); i++) {
			AbstractMqlFunction itemFunc = arrayFunction.getChild(i);
			visitFunctionWithChoice(itemFunc, choiceItemSchema);
		}
	}

	@Override
	public Boolean visitUnionAll(UnionAllFunction unionAllFunction) {
		return visitAbstractUnionAll(unionAllFunction);
	}

	/**
	 * Flat selection of "array of object" to an "object".
	 * Examples:
	 * <pre>
	 * ( ... ).[]
	 *   select ...
	 *   UNION_ALL
	 *   select ...
	 * </pre>
	 * Or join/union all set:
	 * <pre>
	 * from ...
	 *  select ...
	 * </pre>
	 */
	protected Boolean visitAbstractUnionAll(AbstractMqlFunction unionAllFunction) {
		SchemaType type = currentMqlSchema.getSchemaType();
		if (type == SchemaType.ARRAY) {
			ArrayMqlSchema arrayMqlSchema = (ArrayMqlSchema) currentMqlSchema;
			unionAllFunction.setOutputMqlSchema(arrayMqlSchema);
			MqlSchema arrayItemType = arrayMqlSchema.getItemSchema();
			if (arrayItemType.getSchemaType() == SchemaType.CHOICE) {
				visitUnionAllWithChoice(unionAllFunction, (ChoiceMqlSchema) arrayItemType);
			} else {
				visitAbstractUnionAll(unionAllFunction, arrayItemType);
			}
		} else if (type == SchemaType.CHOICE) {
			ChoiceMqlSchema choiceMqlSchema = (ChoiceMqlSchema) currentMqlSchema;
			visitFunctionWithChoice(unionAllFunction, choiceMqlSchema);
		} else {
			throw new MqlSchemaException(Messages.getMessage("MqlSchema.productionError", SchemaType.ARRAY, type));
		}
		return true;
	}

	/**
	 * Visiting sub-streams (e.g. sub-queries)
	 * 
	 * @param func    the function
	 * @param arrayItemType the array item type
	 */
	protected void visitAbstractUnionAll(AbstractMqlFunction func, MqlSchema arrayItemType) {
		for (int i = 0; i < func.getChildrenSize(); i++) {

			AbstractMqlFunction childFunc = func.getChild(i);
			// Conditional branches are recursed into with the same item type. Each branch's
			// children are treated as direct union members.
			if (childFunc instanceof ConditionalFunction) {
				// Visit conditional functions
				visitAbstractUnionAll((ConditionalFunction) childFunc, arrayItemType);
			} else {
				boolean currentUpdated = false;
				if (childFunc instanceof FromFunction) {
					// Try first with the current schema, then with the array item type
					if (arrayItemType.getSchemaType() == SchemaType.ARRAY) {
						// When the item type is itself an array, the from is first tried against
						// the whole current array schema in a compatibility check context. On
						// success, continue skips the second visit. exitCompatibilityCheckContext
						// still runs in the finally block.
						InputSchemaContext currentInputSchemaCtx = inputSchemaContext;
						enterCompatibilityCheckContext(true);
						try {
							childFunc.accept(this);
							continue;
						} catch (MqlSchemaException e) {
							// Restore the inputSchemaContext
							inputSchemaContext = currentInputSchemaCtx;
						} finally {
							exitCompatibilityCheckContext();
						}
						// This is the fallback when the first attempt failed: the from is checked
						// against the item type and popped again in the finally block below.
						updateCurrent(arrayItemType);
						currentUpdated = true;
					}
				}

				// Records and expressions are single items, so they are always checked against the
				// item type. Other children keep the array schema.
				if (childFunc instanceof RecordFunction || childFunc instanceof ExpressionEvalFunction) {
					// Item or sub-query that does not start necessarily with [] item schema
					updateCurrent(arrayItemType);
					currentUpdated = true;
				}
				try {
					childFunc.accept(this);
				} finally {
					if (currentUpdated) {
						restoreCurrent();
					}
				}
			}
		}
	}

	/**
	 * visitUnionAll with choice type
	 * 
	 * @param unionAllFunction the function
	 * @param choiceItemType   the choice schema for the item
	 */
	protected void visitUnionAllWithChoice(AbstractMqlFunction unionAllFunction, ChoiceMqlSchema choiceItemType) {
		visitAbstractUnionAllWithChoice(unionAllFunction, choiceItemType);
	}

	/**
	 * visitAbstractUnionAll with choice type
	 * 
	 * @param func           the function
	 * @param choiceItemType the choice item type
	 */
	protected void visitAbstractUnionAllWithChoice(AbstractMqlFunction func, ChoiceMqlSchema choiceItemType) {
		for (int i = 0; i < func.getChildrenSize(); i++) {
			AbstractMqlFunction childFunc = func.getChild(i);
			// Wrapper functions are transparent here: their children are checked directly against
			// the choice item type.
			if (childFunc instanceof ConditionalFunction ||
				childFunc instanceof WithFunction ||
				childFunc instanceof SetSingleFunction) {
				// Handle conditional functions | WITH function | SET SINGLE function

				visitAbstractUnionAllWithChoice(childFunc, choiceItemType);
			} else if (childFunc instanceof AbstractUnionAllFunction) {
				visitSubUnionAllWithChoice((AbstractUnionAllFunction) childFunc, choiceItemType);
			} else if (childFunc instanceof RecordFunction) {
				visitFunctionWithChoice(childFunc, choiceItemType);
			} else  if (childFunc instanceof FromFunction ) {
				visitFromFunctionWithChoice((FromFunction) childFunc, choiceItemType, true);
			} else  if (childFunc instanceof ArrayFunction) {
				visitStandardArrayFunction((ArrayFunction) childFunc);
			} else {
				// Assume ExpressionEvalFunction
				visitExprFunctionWithChoice((ExpressionEvalFunction) childFunc, choiceItemType);
			}
		}
	}

	/**
	 * visitAbstractUnionAll for sub-function
	 * 
	 * @param subUnionAllFunc      the sub function
	 * @param choiceItemType the choice item type
	 */
	protected void visitSubUnionAllWithChoice(AbstractUnionAllFunction subUnionAllFunc,
			ChoiceMqlSchema choiceItemType) {
		// Create an array with the item type then visit this array schema
		MqlSchema subUnionAllSchema = wrapAsArray(choiceItemType);
		// Update the sub union all function mql schema
		subUnionAllFunc.setOutputMqlSchema(subUnionAllSchema);
		visitAbstractUnionAllWithChoice(subUnionAllFunc, choiceItemType);
	}

	protected void visitFromFunctionWithChoice(FromFunction fromFunc, ChoiceMqlSchema choiceMqlSchema,
			boolean fromUnion) {
		// Wrapping happens only inside a union, outside pure aggregation, and when no flatten
		// counter or dimension applies. A from there yields an array, so choice [record, string]
		// becomes [array[record], array[string]].
		boolean wrap = fromUnion && !isPureAggregationContext(fromFunc)
				&& getArrayIndexCounter(fromFunc) + getArrayIndexDimension(fromFunc) == 0;
		List<MqlSchema> choiceTypes = choiceMqlSchema.getChoiceTypes();
		if (wrap) {
			List<MqlSchema> wrappedChoiceTypes = new ArrayList<>();
			for(MqlSchema choiceType : choiceTypes) {
				wrappedChoiceTypes.add(wrapAsArray(choiceType));
			}
			choiceTypes = wrappedChoiceTypes; 
		}
		visitFunctionWithSchemaList(fromFunc, choiceTypes);
	}

	/**
	 * visitExprFunctionWithChoice with choice type
	 * 
	 * @param exprFunc        the ExpressionEvalFunction
	 * @param choiceItemType the choice item type
	 */
	protected void visitExprFunctionWithChoice(ExpressionEvalFunction exprFunc, ChoiceMqlSchema choiceItemType) {
		MqlSchema exprSchema = evaluateSchema(inputSchemaContext, exprFunc.getExprNode(), SeverityLevel.ERROR);
		// A null expression schema skips matching and leaves this function without a visit.
		if (exprSchema == null) {
			return;
		}
		// An array expression is matched on its item type. The chosen alternative is wrapped back
		// as an array below, so array[string] picks the string alternative and checks against
		// array[string].
		boolean array = exprSchema.getSchemaType() == SchemaType.ARRAY;
		if (array) {
			exprSchema = exprSchema.getItemSchema();
		}
		// Find the correct schema in alternatives
		MqlSchemaCompatibility schemaCompat = new MqlSchemaCompatibility();
		MqlSchema theSchema = null;
		// The first compatible alternative in declaration order is used, even if a later one would
		// also match.
		for (MqlSchema altSchema : choiceItemType.getChoiceTypes()) {
			if (schemaCompat.areCompatible(altSchema, exprSchema)) {
				theSchema = altSchema;
				break;
			}
		}
		if (theSchema != null) {
			// Update the current schema
			if (array) {
				theSchema = wrapAsArray(theSchema);
			}
			updateCurrent(theSchema);
			try {
				exprFunc.accept(this);
			} finally {
				restoreCurrent();
			}
		} else {
			// Schema alternative not found => log error
			MqlSchemaException e = new MqlSchemaException(Messages.getMessage("MqlSchema.invalidAlternativeInChoice"));
			getInterpreterContext().logException(e);
		}
	}

	@Override
	public Boolean visitWith(WithFunction withFunction) {
		// Check the variable exists
		getInterpreterContext().getVariableSchema(withFunction.getVariable(), inputSchemaContext);
		return withFunction.getLastChild().accept(this);
	}
	
	@Override
	public Boolean visitIso(IsoFunction isoFunction) {
		// Iso functions are accepted without any schema check.
		return true;
	}

	// utility method
	protected MqlSchema wrapAsArray(MqlSchema schema) {
		ArrayMqlSchema arraySchema = new ArrayMqlSchema();
		arraySchema.setItemSchema(schema);
		return arraySchema;
	}

	protected Boolean visitStandardStreamFunction(AbstractMqlFunction function) {
		// A stream step does not change the output shape. Its child is checked against the same
		// schema.
		function.setOutputMqlSchema(currentMqlSchema);
		return function.getSingleChild().accept(this);
	}

	protected void updateCurrent(MqlSchema schema) {
		// References are resolved before becoming current, so callers compare on the concrete
		// schema type.
		MqlSchema newCurrentMqlSchema = unref(schema);
		// Push the current schema in the stack
		mqlSchemaStack.push(new InternalMqlSchema(currentMqlSchema));
		// Define the new current schema
		currentMqlSchema = newCurrentMqlSchema;
	}

	protected void updateCurrent(MqlSchemaField field) {
		// Field navigation is only valid on a record. The field is pushed with its parent so
		// restoreCurrent returns to the record.
		if (currentMqlSchema.getSchemaType() != SchemaType.RECORD) {
			throw new MqlSchemaException(Messages.getMessage("MqlSchema.notOfType", SchemaType.RECORD));
		}
		// Push the current schema in the stack
		mqlSchemaStack.push(new InternalMqlSchema(currentMqlSchema, field));
		// Define the new current schema
		currentMqlSchema = unref(field.getSchema());
	}

	protected void restoreCurrent() {
		// An empty stack here means an update and restore are unbalanced. It is reported as an
		// invalid schema rather than an EmptyStackException.
		if (mqlSchemaStack.isEmpty()) {
			throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalidSchema"));
		}
		InternalMqlSchema internalMqlSchema = mqlSchemaStack.pop();
		currentMqlSchema = internalMqlSchema.getSchema();
	}

	protected MqlSchema unref(MqlSchema mqlSchema) {
		return MqlSchemaUtils.unref(mqlSchema);
	}

	/**
	 * This deliberately does not extend MqlSchemaException, so the catch blocks for
	 * MqlSchemaException in visitRecord, visitChoiceForRecord and visitAbstractUnionAll let it
	 * pass. It reaches visitInternalSchemaList, which queues the schema for the second pass.
	 */
	private static class PrimitiveCompatibilityException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		protected PrimitiveCompatibilityException(Throwable cause) {
			super(cause);
		}
	}
}
