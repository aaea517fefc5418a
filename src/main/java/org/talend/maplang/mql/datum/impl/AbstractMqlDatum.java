/*
 * Resolves dotted and bracketed paths such as a.b[0]["k"] against a datum's value, one segment at
 * a time, using the schema to pick record fields, array items, map values, map entries or choice
 * alternatives, and falls back to parent datums when the search policy allows. The public get
 * first checks a FastPath cache keyed by path and stream id: a path cached as ok is replayed
 * through the adapter's index lookup, a path cached as not ok skips the walk, and otherwise a new
 * FastPath is recorded during the walk and registered as ok, error or stopped. A per-datum store
 * holds "$" variables, which array and stream sources read before normal resolution. FullPath
 * tracks the absolute path reached, and that path is copied into StreamInfo.
 */
package org.talend.maplang.mql.datum.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.talend.maplang.el.interpreter.impl.ExprValueUtils;
import org.talend.maplang.el.parser.SeverityLevel;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.datum.DatumAdapter;
import org.talend.maplang.mql.datum.DatumContext;
import org.talend.maplang.mql.datum.FastIndexes;
import org.talend.maplang.mql.datum.FastPath;
import org.talend.maplang.mql.datum.Messages;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.MqlDatumException;
import org.talend.maplang.mql.datum.MqlUnknownPathException;
import org.talend.maplang.mql.datum.PathSearchPolicy;
import org.talend.maplang.mql.datum.StoreDatum;
import org.talend.maplang.mql.datum.StreamId;
import org.talend.maplang.mql.datum.StreamInfo;
import org.talend.maplang.mql.datum.expr.ExprEvalContext;
import org.talend.maplang.mql.parser.MqlUtils;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.MqlSchemaException;
import org.talend.maplang.mql.schema.impl.ArrayMqlSchema;
import org.talend.maplang.mql.schema.impl.ChoiceMqlSchema;
import org.talend.maplang.mql.schema.impl.MqlSchemaUtils;
import org.talend.maplang.mql.schema.impl.RecordMqlSchema;

public abstract class AbstractMqlDatum implements MqlDatum, StoreDatum {

	/**
	 * Gives access to the datum adapter, schema lookup, expression evaluation and the fast path
	 * cache that every lookup uses.
	 */
	private DatumContext context;
	
	/**
	 * Created on the first storeValue or storeValues call; while null, hasStoredValue returns
	 * false and getStoredValue returns null.
	 */
	private Map<String, Object> store;
	
	/**
	 * When the policy restricts the search to the current stream, a datum passes the search to its
	 * parent only if this is true and startOfStream is false.
	 */
	private boolean inStream = false;
	
	private boolean startOfStream = false;
	
	/**
	 * When set, lookups build a fast path key from the path and this id; when null, fast paths are
	 * never used for this datum.
	 */
	private StreamId streamId;

	/**
	 * Scratch buffer shared by every record field lookup on this datum; it is reset before each
	 * lookup, so its content is only valid until the next one.
	 */
	private FastIndexes fastIndexes = new FastIndexes();

	protected AbstractMqlDatum(DatumContext context) {
		this.context = context;
	}
	
	protected DatumContext getContext() {
		return context;
	}

	protected DatumAdapter getDatumAdapter() {
		return context.getDatumConfig().getDatumAdapter();
	}
	
	@Override
	public boolean isInStream() {
		return inStream;
	}

	public MqlDatum setInStream(boolean inStream) {
		this.inStream = inStream;
		return this;
	}

	@Override
	public boolean isStartOfStream() {
		return startOfStream;
	}

	public MqlDatum setStartOfStream(boolean startOfStream) {
		this.startOfStream = startOfStream;
		return this;
	}

	/**
	 * The stored-variable check runs first, so a "$name" present in the store shadows any path of
	 * the same name.
	 */
	protected List<?> getArray(String path, StreamInfo streamInfo) throws MqlDatumException {
		return getArrayFromValue(getArraySource(path, streamInfo), streamInfo);
	}

	protected Object getArraySource(String path, StreamInfo streamInfo) throws MqlDatumException {
		if (isStoredVariable(path)) {
			return getFromStore(path);
		}
		return get(path, PathSearchPolicy.FULL, streamInfo);
	}

	/**
	 * A null or missing value gives an empty list and leaves streamInfo untouched; an array sets
	 * streamInfo to the value's own schema; any other value becomes a one-item list, e.g. a record
	 * r gives [r] described as an array of r's schema.
	 */
	protected List<?> getArrayFromValue(Object object, StreamInfo streamInfo) {
		if (object == null || MissingDatum.isMissingValue(object)) {
			return Collections.emptyList();
		} else {
			MqlSchema mqlSchema = context.getMqlSchemaForValue(object);
			if (getDatumAdapter().isArray(object)) {
				streamInfo.setMqlSchema(mqlSchema);
				return getDatumAdapter().getArrayAsList(object);
			} else {
				return wrapInArray(object, mqlSchema, streamInfo);
			}
		}
	}

	/**
	 * The new array schema wraps the item's schema, so streamInfo describes the returned list
	 * rather than the single value.
	 */
	protected List<Object> wrapInArray(Object value, MqlSchema mqlSchema, StreamInfo streamInfo) {
		ArrayMqlSchema arraySchema = new ArrayMqlSchema();
		arraySchema.setItemSchema(mqlSchema);
		streamInfo.setMqlSchema(arraySchema);
		List<Object> result = new ArrayList<>();
		result.add(value);
		return result;
	}
	
	protected Stream<?> getStream(String path, StreamInfo streamInfo) throws MqlDatumException {
		return getArray(path, streamInfo).stream();
	}

	/**
	 * Like the path variant, a null or MissingDatum result gives an empty stream; any other
	 * non-array is wrapped.
	 */
	protected Stream<?> getStream(ELNode sourceNode, StreamInfo streamInfo) throws MqlDatumException {
		// The expression is evaluated at the FATAL severity level in a context bound to this
		// datum, so it sees this datum's fields.
		Object source = getContext().evalExpr(sourceNode, new ExprEvalContext(this), SeverityLevel.FATAL);
		if (source == null || MissingDatum.isMissingValue(source)) {
			return Stream.empty();
		}
		MqlSchema mqlSchema = context.getMqlSchemaForValue(source);
		if (getDatumAdapter().isArray(source)) {
			streamInfo.setMqlSchema(mqlSchema);
			return getDatumAdapter().getArrayAsList(source).stream();
		}
		return wrapInArray(source, mqlSchema, streamInfo).stream();
	}
	
	@Override
	public boolean isKnown(String path) {
		return isKnown(path, PathSearchPolicy.FULL);
	}

	@Override
	public boolean isKnown(String path, PathSearchPolicy pathSearchPolicy) {
		try {
			get(path, pathSearchPolicy);
		} catch (MqlDatumException e) {
			return false;
		}
		return true;
	}
	
	@Override
	public Object get(String path) throws MqlDatumException {
		return get(path, PathSearchPolicy.FULL);
	}

	@Override
	public Object get(String path, PathSearchPolicy pathSearchPolicy) throws MqlDatumException {
		return get(path, pathSearchPolicy, null);
	}

	/**
	 * A null key turns off fast path use for this lookup, which happens whenever the datum has no
	 * stream id.
	 */
	protected FastPath.FastPathKey getFastPathKey(MqlDatum datum, String path) {
		if (datum.hasStreamId()) {
			return new FastPath.FastPathKey(path, datum.getStreamId());
		}
		return null;
	}
	
	/**
	 * Replays a recorded path: it climbs one parent for each step the datum index is below zero,
	 * then passes the value reached and the recorded indexes to the adapter; running out of
	 * parents yields FastPath.ERROR.
	 */
	protected Object get(FastPath fastPath, PathSearchPolicy pathSearchPolicy) {
		int datumIndex = fastPath.getDatumIndex();
		MqlDatum datum = this;
		Object value = datum.getValue();
		for(;datumIndex < 0;datumIndex++) {
			datum = datum.getParent();
			if (datum == null) {
				return FastPath.ERROR;
			}
			value = datum.getValue();
		}
		return context.getDatumConfig().getDatumAdapter().getValue(value, fastPath.getFastIndexes());
	}

	@Override
	public Object get(String path, PathSearchPolicy pathSearchPolicy, StreamInfo streamInfo) throws MqlDatumException {
		return get(path, pathSearchPolicy, streamInfo, null);
	}

	/**
	 * If the adapter cannot replay through choice values, recording stops and the stopped path is
	 * registered, so later lookups with this key take the normal walk.
	 */
	protected void checkFastPathChoiceSupport(FastPath fastPath) {
		if (fastPath != null && fastPath.isBuilding() && !context.getDatumConfig().getDatumAdapter().isFastPathSupportChoice()) {
			fastPath.stop();
			context.getFastPathCache().registerFastPath(fastPath);
		}
	}
	
	/**
	 * Only acts while the path is still building, so a path stopped earlier in the walk keeps its
	 * stopped state instead of being marked ok.
	 */
	protected void fastPathOk(FastPath fastPath, FullPath fullPath) {
		if (fastPath != null && fastPath.isBuilding()) {
			if (fullPath != null) {
				fastPath.setFullPath(fullPath.getPath());
			}
			fastPath.finishOk();
			context.getFastPathCache().registerFastPath(fastPath);
		}
	}
	
	protected void fastPathError(FastPath fastPath) {
		if (fastPath != null && fastPath.isBuilding()) {
			fastPath.finishError();
			context.getFastPathCache().registerFastPath(fastPath);
		}
	}
	
	/**
	 * With register false the stopped path is not cached, so the next lookup with the same key
	 * starts a fresh recording; this is used where the outcome depends on the data, such as an
	 * out-of-range index.
	 */
	protected void fastPathStop(FastPath fastPath, boolean register) {
		if (fastPath != null && fastPath.isBuilding()) {
			fastPath.stop();
			if (register) {
				context.getFastPathCache().registerFastPath(fastPath);
			}
		}
	}
	
	/**
	 * Called once for each datum visited; when the search moves to a parent, the parent's get
	 * calls it again on the same FastPath.
	 */
	protected void fastPathUpdateDatumIndex(FastPath fastPath) {
		if (fastPath != null && fastPath.isBuilding()) {
			fastPath.setDatumIndex(fastPath.getDatumIndex() - 1);
		}
	}
	
	protected void fastPathAppendIndexes(FastPath fastPath, FastIndexes fastIndexes) {
		if (fastPath != null && fastPath.isBuilding()) {
			fastPath.appendIndexes(fastIndexes);
		}
	}
	
	protected void fastPathAppendIndex(FastPath fastPath, int index) {
		if (fastPath != null && fastPath.isBuilding()) {
			fastPath.appendIndex(index);
		}
	}

	/**
	 * A FastPath passed in means a child is delegating to this parent, so the cache is skipped and
	 * the child's recording continues here.
	 */
	@Override
	public Object get(String path, PathSearchPolicy pathSearchPolicy, StreamInfo streamInfo, FastPath fastPath) throws MqlDatumException {
		boolean bypassStandardProcess = false;
		FastPath theFastPath = fastPath;
		if (fastPath == null && !pathSearchPolicy.isFastPathDisabled()) {
			FastPath.FastPathKey fastPathKey = getFastPathKey(this, path);
			if (fastPathKey != null) {
				if (context.getFastPathCache().hasFastPath(fastPathKey)) {
					theFastPath = context.getFastPathCache().getFastPath(fastPathKey);
					// A replay that returns the error marker falls through to the normal walk
					// instead of failing.
					if (theFastPath.isOk()) {
						Object value = get(theFastPath, pathSearchPolicy);
						if (! FastPath.isError(value)) {
							if (streamInfo != null && theFastPath.hasFullPath()) {
								streamInfo.setFullPath(theFastPath.getFullPath());
							}
							return value;
						}
					} else if (theFastPath.isNotOk()) {
						bypassStandardProcess = true;
					}
				} else {
					theFastPath = new FastPath(fastPathKey);
				}
			}
		}
		boolean found = false;
		Object value = null;
		if (! bypassStandardProcess) {
			MqlDatum dat = this;
			try {
				// Null when this datum has no full path; the walk then resolves purely relative
				// segments.
				FullPath fp = getFullPath(dat);
				fastPathUpdateDatumIndex(theFastPath);
				value = get(dat.getValue(), dat.getAlias(), dat.getMqlSchema(), fp, path, theFastPath);
				// An error value counts as not found here, so the parent can still be tried.
				if (ErrorDatum.isErrorValue(value)) {
					found= false;
				} else {
					found = true;
					if (streamInfo != null && fp != null) {
						streamInfo.setFullPath(fp.getPath());
					}
					fastPathOk(theFastPath, fp);
				}
			} catch (MqlDatumException e) {
				found= false;
			}
			// E.g. with an only-current-stream policy, a datum with inStream true and
			// startOfStream false asks its parent, but one with startOfStream true stops at
			// itself; the parent applies the same rule, so the search climbs until a match or a
			// boundary.
			if (!found && dat.hasParent() && pathSearchPolicy.searchInParents() && (!pathSearchPolicy.isOnlyInCurrentStream() || dat.isInStream() && !dat.isStartOfStream())) {
				dat = dat.getParent();
				try {
					value = dat.get(path, pathSearchPolicy, streamInfo, theFastPath);
					found = ! ErrorDatum.isErrorValue(value);
				} catch (MqlDatumException e) {
					found= false;
				}
			}
		}
		// The error is recorded before reporting, so the cached not-ok path makes later lookups of
		// this key skip the walk.
		if (! found) {
			fastPathError(theFastPath);
			String msg = Messages.getMessage("MqlSchema.invalidPath", path);
			if (pathSearchPolicy.noExceptionIfNotFound()) {
				return ErrorDatum.errorValue(msg);
			}
			throw new MqlUnknownPathException(msg);
		}
		return value;
	}
	
	/**
	 * E.g. for "[5]" the closing bracket is at 2 and length minus one is 2, so nothing follows the
	 * index.
	 */
	protected boolean isEndOfPath(String path, int index) {
		return index >= path.length() - 1;
	}
	
	/**
	 * Takes the first segment up to the first dot, resolves it as a bracket access, the alias,
	 * "entry", a choice alternative or a record field, and lets next() recurse on the rest of the
	 * path.
	 */
	protected Object get(Object value, String alias, MqlSchema mqlSchema, FullPath fullPath, String relativePath, FastPath fastPath) throws MqlDatumException {
		int nextDotIndex = relativePath.indexOf(".");
		// The full-path check runs once per FullPath; e.g. a datum at "root.items" asked for
		// "root.items.name" gets a partial match and continues with "name", while an exact match
		// returns the current value.
		if (fullPath != null && ! fullPath.isChecked()) {
			MatchingResult result = fullPath.check(relativePath);
			if (result == MatchingResult.EXACT_MATCH) {
				fastPathStop(fastPath, true);
				return value;
			}
			if (result == MatchingResult.PARTIAL_MATCH) {
				fastPathStop(fastPath, true);
				return get(value, alias, mqlSchema, fullPath, fullPath.getRelativePath(relativePath), fastPath);
			}
		}
		// E.g. "a.b" gives "a" and "[0].x" gives "[0]"; a path whose dot is at position 0 is kept
		// whole as the segment.
		String segment = (nextDotIndex > 0) ? relativePath.substring(0, nextDotIndex) : relativePath;
		int nextOpeningSqBracketIndex = segment.indexOf("[");
		if (nextOpeningSqBracketIndex == 0) { // We have an array access e.g. [i] or .["key"]
			DatumAdapter datumAdapter = getDatumAdapter();
			if (datumAdapter.isArray(value) || datumAdapter.isMap(value)) {
				Object arrayItemOrMapValue = null;
				int nextClosingSqBracketIndex = segment.indexOf("]");
				// Text between the first brackets of the segment, e.g. "[3]" gives 3 and ["k"]
				// gives the quoted key.
				String predicateValue = segment.substring(nextOpeningSqBracketIndex + 1, nextClosingSqBracketIndex);
				if (datumAdapter.isArray(value)) {
					List<?> array = datumAdapter.getArrayAsList(value);
					int index= -1;
					try{
					    index = Integer.parseInt(predicateValue);
					} catch (NumberFormatException e) {
						throw new MqlDatumException(Messages.getMessage("MqlDatum.invalidIndexInPath", relativePath), e);
					}
					fastPathAppendIndex(fastPath, index);
					try {
						// An out-of-range index gives MissingDatum; if more path follows,
						// recording stops without being cached.
						arrayItemOrMapValue = array.get(index);
					} catch (IndexOutOfBoundsException e) {
						if (! isEndOfPath(relativePath, nextClosingSqBracketIndex)) {
							fastPathStop(fastPath, false);
						}
						return MissingDatum.VALUE;
					}
				} else {
					// A key lookup needs a map schema; the key is unquoted before the adapter
					// reads the map.
					if (MqlSchemaUtils.isMap(mqlSchema, true)) {
						fastPathStop(fastPath, true);
						String key = ExprValueUtils.unQuote(predicateValue);
						arrayItemOrMapValue = datumAdapter.getMapValue(value, key);
					} else {
						throw new MqlSchemaException(Messages.getMessage("MqlSchema.incompatibleSchemaAndValue"));
					}
				}
				// Looks for a further bracket after this one, e.g. in "[0][1]" it finds 3, so
				// next() continues with "[1]"; segment starts at the same place as relativePath,
				// so the index is valid in both.
				nextOpeningSqBracketIndex = segment.indexOf("[", nextClosingSqBracketIndex);
				MqlSchema itemOrValueSchema = null;
				MqlSchema itemOrValueParentSchema = mqlSchema;
				// The choice is narrowed to the alternative the adapter matches to the value; an
				// invalid alternative index leaves the choice schema, which then fails the array
				// check below.
				if (mqlSchema.getSchemaType() == MqlSchema.SchemaType.CHOICE) {
					checkFastPathChoiceSupport(fastPath);
					ChoiceMqlSchema choiceSchema = (ChoiceMqlSchema) mqlSchema;
					int altIndex = getDatumAdapter().resolveChoice(choiceSchema, value);
					if (choiceSchema.isValidAlternativeIndex(altIndex)) {
						itemOrValueParentSchema = choiceSchema.getAlternative(altIndex).getSchema();
					} 
				}
				// Map values must also be described by an array schema here, the same form the
				// entry branch casts to ArrayMqlSchema.
				if (itemOrValueParentSchema.getSchemaType() == MqlSchema.SchemaType.ARRAY) {
					itemOrValueSchema = MqlSchemaUtils.getItemOrValueSchema(itemOrValueParentSchema);
					return next(arrayItemOrMapValue, itemOrValueSchema, nextOpeningSqBracketIndex, nextDotIndex, fullPath, relativePath, fastPath);
				} else {
					throw new MqlSchemaException(Messages.getMessage("MqlSchema.incompatibleSchemaAndValue"));
				}
			} else {
				// A bracket applied to a value that is neither an array nor a map is an unknown
				// path.
				if (mqlSchema.getSchemaType() == MqlSchema.SchemaType.CHOICE) {
					fastPathStop(fastPath, false);
				}
				throw new MqlUnknownPathException();
			}	
		} else {
			// E.g. "items[0]" becomes "items", and the bracket index 5 is kept so next() continues
			// with "[0]...".
			segment = (nextOpeningSqBracketIndex > 0) ? segment.substring(0, nextOpeningSqBracketIndex) : segment;
			// Recursive calls pass a null alias, so only the first segment can match it; e.g.
			// alias "in" with "in.name" continues with "name" on the same value.
			if (alias != null && alias.equals(segment)) {
				return next(value, mqlSchema, nextOpeningSqBracketIndex, nextDotIndex, fullPath, relativePath, fastPath);
			}
			// Specific accesses to Maps
			if ("entry".equals(segment)) {
				if (MqlSchemaUtils.isMap(mqlSchema, true)) {
					updateFullPath(fullPath, segment);
					ArrayMqlSchema mapEntriesSchema = MqlSchemaUtils.getMapEntriesSchema((ArrayMqlSchema) mqlSchema);
					Object mapEntries = getDatumAdapter().getMapEntries(value, mapEntriesSchema);
					fastPathStop(fastPath, true);
					return next(mapEntries, mapEntriesSchema, nextOpeningSqBracketIndex, nextDotIndex, fullPath, relativePath, fastPath);
				} else if (mqlSchema.getSchemaType() == MqlSchema.SchemaType.CHOICE) { // Value could be a map in the context of a choice
					ChoiceMqlSchema choiceSchema = (ChoiceMqlSchema) mqlSchema;
					ChoiceMqlSchema filteredChoiceSchema = MqlSchemaUtils.filterAlternatives(choiceSchema, s -> MqlSchemaUtils.isMap(s, true));  
					if (filteredChoiceSchema != null) {
						int altIndex = getDatumAdapter().resolveChoice(filteredChoiceSchema, value);
						if (filteredChoiceSchema.isValidAlternativeIndex(altIndex)) {
							MqlSchema altSchema = filteredChoiceSchema.getAlternative(altIndex).getSchema();
							updateFullPath(fullPath, segment);
							ArrayMqlSchema mapEntriesSchema = MqlSchemaUtils.getMapEntriesSchema((ArrayMqlSchema) altSchema);
							Object mapEntries = getDatumAdapter().getMapEntries(value, mapEntriesSchema);
							fastPathStop(fastPath, true);
							return next(mapEntries, mapEntriesSchema, nextOpeningSqBracketIndex, nextDotIndex, fullPath, relativePath, fastPath);
						}
					}
				}
			}
			// An alternative segment selects a choice branch by index; a null value for that
			// branch gives MissingDatum instead of failing.
			if (MqlUtils.isAlternative(segment) && mqlSchema.getSchemaType() == MqlSchema.SchemaType.CHOICE) {
				checkFastPathChoiceSupport(fastPath);
				ChoiceMqlSchema choiceSchema = (ChoiceMqlSchema) mqlSchema;
				int altIndex = MqlUtils.getAlternativeIndex(segment);
				if (choiceSchema.isValidAlternativeIndex(altIndex)) {
					fastPathAppendIndex(fastPath, altIndex);
					Object altValue = getDatumAdapter().getMatchedAlternativeValue(choiceSchema, altIndex, value);
					if (altValue != null) {
						updateFullPath(fullPath, segment);
						MqlSchema altSchema = choiceSchema.getAlternative(altIndex).getSchema();
						return next(altValue, altSchema, nextOpeningSqBracketIndex, nextDotIndex, fullPath, relativePath, fastPath);
					} else {
						fastPathStop(fastPath, false);
						return MissingDatum.VALUE;
					}
				} else {
					throw new MqlUnknownPathException();
				}
			}
			Object fieldValue = null;
			// The adapter fills the indexes used to replay this field access; a stopped state
			// means it cannot express the access as indexes, so recording ends.
			fastIndexes.reset();
			fieldValue = getDatumAdapter().getRecordFieldValue(value, segment, fastIndexes);
			if (fastIndexes.isStopped()) {
				fastPathStop(fastPath, true);
			} else if (fastIndexes.hasIndexes()){
				fastPathAppendIndexes(fastPath, fastIndexes);
			}
			// A null field is returned as null only at the end of the path; e.g. "a" gives null
			// but "a.b" gives MissingDatum.
			if (fieldValue == null) {
				if (nextDotIndex >= 0 || nextOpeningSqBracketIndex >= 0) {
					fastPathStop(fastPath, false);
					return MissingDatum.VALUE;
				} else {
					return null;
				}
			}
			if (MissingDatum.isMissingValue(fieldValue)) {
				if (nextDotIndex >= 0 || nextOpeningSqBracketIndex >= 0) {
					fastPathStop(fastPath, false);
				}
				return fieldValue;
			}
			// An error value is returned as is; the public get then treats it as not found.
			if (ErrorDatum.isErrorValue(fieldValue)) {
				if (mqlSchema.getSchemaType()==MqlSchema.SchemaType.CHOICE) {
					fastPathStop(fastPath, false);
				}
				return fieldValue;
			}
			updateFullPath(fullPath, segment);
			MqlSchema fieldSchema = null;
			MqlSchema fieldParentSchema = mqlSchema;
			// The record schema may sit under a choice, so the adapter's matched alternative is
			// used to find the field's schema.
			if (mqlSchema.getSchemaType() == MqlSchema.SchemaType.CHOICE) {
				checkFastPathChoiceSupport(fastPath);
				ChoiceMqlSchema choiceSchema = (ChoiceMqlSchema) mqlSchema;
				int altIndex = getDatumAdapter().resolveChoice(choiceSchema, value);
				if (choiceSchema.isValidAlternativeIndex(altIndex)) {
					fieldParentSchema = choiceSchema.getAlternative(altIndex).getSchema();
				} 
			}
			if (fieldParentSchema.getSchemaType() == MqlSchema.SchemaType.RECORD) {
				RecordMqlSchema recordSchema = (RecordMqlSchema) fieldParentSchema;
				fieldSchema = recordSchema.getField(segment).getSchema();
				return next(fieldValue, fieldSchema, nextOpeningSqBracketIndex, nextDotIndex, fullPath, relativePath, fastPath);
			} else {
				throw new MqlSchemaException(Messages.getMessage("MqlSchema.incompatibleSchemaAndValue"));
			}
		}
	}
	
	/**
	 * A null FullPath makes this a no-op, as in store lookups, which pass none.
	 */
	protected void updateFullPath(FullPath fullPath, String segment) {
		if (fullPath != null) {
			fullPath.append(segment);
		}
	}
	
	/**
	 * Bracket indexes come from the current segment and take priority; e.g. "items[0].name"
	 * continues with "[0].name" and "a.b" with "b"; with neither index above zero the value is the
	 * result.
	 */
	protected Object next(Object value, MqlSchema mqlSchema, int nextOpeningSqBracketIndex, int nextDotIndex, FullPath fullPath, String relativePath, FastPath fastPath) {
		if (nextOpeningSqBracketIndex > 0 || nextDotIndex > 0) {
			String path = relativePath;
			if (nextOpeningSqBracketIndex > 0) { // Next segment is an array index access
				path = path.substring(nextOpeningSqBracketIndex);
			} else {                             // Next segment is a field access 
				path = path.substring(nextDotIndex + 1);
			}
			return get(value, null, mqlSchema, fullPath, path, fastPath);
		}
		return value;	
	}
	
	/**
	 * A null value and a value of an incompatible class both throw; e.g. a Long passes when Number
	 * is requested but fails when Integer is requested.
	 */
	public <T> T getValue(Class<T> valueClass) {
		Object value = getValue();
		if (value == null) {
			throw new MqlDatumException(Messages.getMessage("MqlDatum.noValue"));
		}
		if (valueClass.isAssignableFrom(value.getClass())) {
			return (T) value;
		} else {
			throw new MqlDatumException(Messages.getMessage("MqlDatum.invalidValueClass", value.getClass(), valueClass));
		}
	}
	
	@Override
	public boolean isRecord() {
		return getDatumAdapter().isRecord(getValue());
	}

	@Override
	public boolean isArray() {
		return getDatumAdapter().isArray(getValue());
	}

	@Override
	public boolean isMap() {
		return getDatumAdapter().isMap(getValue());
	}
	
	/**
	 * Only array emptiness is reported, as judged by the adapter.
	 */
	@Override
	public boolean isEmpty() {
		return getDatumAdapter().isEmptyArray(getValue());
	}

	@Override
	public Object getItem(int index) {
		try {
			return getDatumAdapter().getArrayAsList(getValue()).get(index);
		} catch (IndexOutOfBoundsException e) {
			return MissingDatum.VALUE;
		}
	}

	protected Map<String, Object> getStore() {
		return store;
	}

	/**
	 * Merges into the existing store, overwriting any keys that are already present.
	 */
	protected void storeValues(Map<String, Object> values) {
		if (store == null) {
			store = new HashMap<String, Object>();
		}
		store.putAll(values);
	}

	@Override
	public void storeValue(String key, Object value) {
		if (store == null) {
			store = new HashMap<String, Object>();
		}
		store.put(key, value);
	}

	@Override
	public boolean hasStoredValue(String key) {
		if (store != null) {
			return store.containsKey(key);
		}
		return false;
	}
	
	@Override
	public Object getStoredValue(String key) {
		if (store != null) {
			return store.get(key);
		}
		return null;
	}
	
	/**
	 * True for "$x" and "$x[0]", false for "$x.y".
	 */
	protected boolean isVariable(String path) {
		return path.startsWith("$") && path.indexOf(".") < 0;
	}
	
	/**
	 * E.g. "$x[2]" gives "$x"; a bracket at position 0 is not stripped.
	 */
	protected String getVariableName(String variable) {
		int nextOpeningSqBracketIndex = variable.indexOf("[");
		return (nextOpeningSqBracketIndex > 0) ? variable.substring(0, nextOpeningSqBracketIndex) : variable;
	}
	
	/**
	 * E.g. "$rows[1].name" checks "$rows", the same key as "$rows.name".
	 */
	protected boolean isStoredVariable(String path) {
		if (path.startsWith("$")) {
			if (path.indexOf(".") < 0) {
				return hasStoredValue(getVariableName(path));
			} else {
				int nextDotIndex = path.indexOf(".");
				String variable = path.substring(0, nextDotIndex);
				return hasStoredValue(getVariableName(variable));
			}
		}
		return false;
	}
	
	/**
	 * E.g. "$rows[1].name" reads "$rows" and walks "[1].name" using the value's schema, with no
	 * full path or fast path; "$rows.name" walks "name", and plain "$rows" returns the stored
	 * value.
	 */
	protected Object getFromStore(String path) {
		String relativePath = path;
		int nextDotIndex = relativePath.indexOf(".");
		String variable = (nextDotIndex > 0) ? relativePath.substring(0, nextDotIndex) : relativePath;
		Object storedValue =  getStoredValue(getVariableName(variable));
		int nextOpeningSqBracketIndex = variable.indexOf("[");		
		if (nextOpeningSqBracketIndex > 0 || nextDotIndex > 0) {
			if (nextOpeningSqBracketIndex > 0) {
				relativePath = relativePath.substring(nextOpeningSqBracketIndex);
			} else {
				relativePath = relativePath.substring(nextDotIndex + 1);
			}
			storedValue = get(storedValue, null, getContext().getMqlSchemaForValue(storedValue), null, relativePath, null);
			if (ErrorDatum.isErrorValue(storedValue)) {
				throw new MqlUnknownPathException(ErrorDatum.getError(storedValue));
			}
			if (ErrorDatum.isErrorValue(storedValue)) {
				throw new MqlUnknownPathException(ErrorDatum.getError(storedValue));
			}
		}
		return storedValue;
	}

	@Override
	public boolean hasStreamId() {
		return streamId != null;
	}
	
	public MqlDatum setStreamId(StreamId streamId) {
		this.streamId = streamId;
		return this;
	}

	@Override
	public StreamId getStreamId() {
		return streamId;
	}

	/**
	 * A new FullPath is built for each lookup because the walk changes it.
	 */
	protected FullPath getFullPath(MqlDatum datum) {
		return datum.hasFullPath() ? new FullPath(datum.getFullPath(), datum.isInStream()) : null;
	}

	/**
	 * Copies the store entries and both stream flags; the stream id and the scratch indexes are
	 * left as they are.
	 */
	protected void copyTo(AbstractMqlDatum datum) {
		Map<String, Object> store = getStore();
		if (store != null) {
			datum.storeValues(store);
		}
		datum.setInStream(isInStream());
		datum.setStartOfStream(isStartOfStream());
	}

	/**
	 * Tracks the absolute path of a lookup: check compares the requested path with the datum's own
	 * path once, and append then extends it with each resolved segment.
	 */
	protected static class FullPath {

		private String initialPath;
		
		private MatchingResult result;
		
		private String path;
		
		private boolean inStream;
		
		public FullPath(String initialPath) {
			this(initialPath, false);
		}

		public FullPath(String initialPath, boolean inStream) {
			this.initialPath = initialPath;
			this.inStream = inStream;
		}
		
		public boolean isChecked() {
			return result != null;
		}
		
		/**
		 * An exact match only counts outside a stream; inside one an equal path gives NO_MATCH and
		 * is walked as relative segments, e.g. "root.items" against "root.items.name" is always
		 * partial.
		 */
		public MatchingResult check(String path) {
			if (!inStream && path.equals(initialPath)) {
				this.path = initialPath;
				result = MatchingResult.EXACT_MATCH;
			} else if (!path.equals(initialPath) && MqlUtils.pathStartsWith(path, initialPath)) {
				result = MatchingResult.PARTIAL_MATCH;
			} else {
				result = MatchingResult.NO_MATCH;
			}
			return result;
		}
		
		/**
		 * Drops the prefix and its dot, e.g. "root.items.name" gives "name"; only meaningful after
		 * a partial match.
		 */
		public String getRelativePath(String path) {
			return path.substring(initialPath.length() + 1);
		}
		
		public boolean isPartialMatch() {
			return result == MatchingResult.PARTIAL_MATCH; 
		}
		
		/**
		 * The first call starts from initialPath, e.g. "root" plus "a" gives "root.a".
		 */
		public String append(String segment) {
			if (path == null) {
				path = initialPath;
			} 
			path = path + "." + segment;
			return path;
		}
		
		/**
		 * Null until an exact match or the first append.
		 */
		public String getPath() {
			return path;
		}

	}

}
