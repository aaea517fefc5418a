/*
 * Acts as the root of a function tree. It runs its single child on the input datum and turns a
 * missing result into a null datum. It also carries flags marking the tree as a subquery or as a
 * parameterized WITH, together with that parameter's name. Copying goes through copy(), which
 * builds a new root holding the same flags via doCopy() and then passes it to finalizeCopy.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.impl.MissingDatum;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlSingleFunction;

public class MainFunction extends AbstractMqlFunction implements MqlSingleFunction {
    private boolean isSubQuery = false;
    private boolean isParameterizedWith = false;

    private String parameterizedWithName;

    @Override
    public MqlDatum apply(MqlDatum datum) {
        checkCanceled();
        MqlDatum outputDatum = getChildAsSingleFunction().apply(datum);
        // A missing output never leaves the root: callers get nullDatum() instead, and any other
        // datum is returned unchanged.
        return MissingDatum.isMissingDatum(outputDatum) ? nullDatum() : outputDatum;
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitRoot(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        print("main", buf);
    }
    
    public boolean isSubQuery() {
		return isSubQuery;
	}

	public void setSubQuery(boolean isSubQuery) {
		this.isSubQuery = isSubQuery;
	}
	

	public boolean isParameterizedWith() {
		return isParameterizedWith;
	}

	/**
	 * The flag and the name are always set together, and the name is stored even when the flag is
	 * false.
	 */
	public void setParameterizedWith(boolean paramWith, String name) {
		this.isParameterizedWith = paramWith;
		this.parameterizedWithName = name;
	}

	public String getParameterizedWithName() {
		return parameterizedWithName;
	}

    public MainFunction copy() {
        MainFunction copy = doCopy();
        finalizeCopy(copy);
        return copy;
    }

    @Override
    protected MainFunction doCopy() {
        MainFunction copy = new MainFunction();
        copy.setSubQuery(isSubQuery);
        copy.setParameterizedWith(isParameterizedWith, parameterizedWithName);
        return copy;
    }
}
