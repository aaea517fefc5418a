/*
 * Iterates several iteration parameters at once, pairing each input datum with the items reached
 * through every further parameter. getExtraStream flat-maps each datum to the items of the current
 * parameter and wraps each pair in a MultiMqlDatum. It then recurses along the IterParam chain, so
 * every level appends one more extra datum to the same main datum.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.stream.Stream;

import org.talend.maplang.mql.interpreter.datum.ArrayOfDatumProvider;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlUnknownPathException;
import org.talend.maplang.mql.interpreter.impl.MissingValueException;
import org.talend.maplang.mql.interpreter.impl.datum.DummyDatum;
import org.talend.maplang.mql.interpreter.impl.datum.MqlDatumUtils;
import org.talend.maplang.mql.interpreter.impl.datum.MultiDatum;
import org.talend.maplang.mql.interpreter.impl.datum.MultiMqlDatum;
import org.talend.maplang.mql.parser.model.IterParam;

/**
 * Abstract Multi-Iter function.
 * <p>The AbstractMultiIterFunction extends the AbstractIterFunction class.
 * <p>This class iterates over several iteration parameters at the same time, combining each datum
 * with the items of the extra streams.
 */
public abstract class AbstractMultiIterFunction extends AbstractIterFunction {

    protected AbstractMultiIterFunction(final IterParam iterParam) {
        super(iterParam);
    }

    /**
     * A dummy datum is streamed through getStream, or passed on alone when its value is missing or
     * its path unknown. With dummy datums enabled, an array provider that is null, missing or
     * empty yields one dummy datum, so the outer datum is not dropped.
     */
    protected Stream<MqlDatum> getExtraStream(final Stream<MqlDatum> stream, final MqlDatum datum, final IterParam iterParam) {
        return newMqlStreamDatum(stream, datum).mqlFlatMap(dat -> {
            checkCanceled();
            Stream<MqlDatum> extraStream;
            if (MqlDatumUtils.isDummyDatum(dat)) {
                try {
                    extraStream = getStream(dat);
                } catch (MissingValueException | MqlUnknownPathException e) {
                    extraStream = Stream.of(dat);
                }
            } else if (isDummyDatumEnabled() && isArrayOfDatumProvider(dat)) {
                ArrayOfDatumProvider.ArrayOfDatum arrayOfDatum = getArrayOfDatum((ArrayOfDatumProvider) dat, iterParam);
                if (arrayOfDatum.isNullOrMissingOrEmpty()) {
                    DummyDatum dummyDatum = generateDummyDatum(dat, iterParam, arrayOfDatum.getItemSchema());
                    extraStream = Stream.of(dummyDatum);
                } else {
                    extraStream = arrayOfDatum.getStream();
                }
            } else {
                extraStream = getStream(dat, iterParam);
            }
            extraStream = extraStream.map(d -> {
                checkCanceled();
                // Multiple iterations
                MultiMqlDatum newDat = null;
                // An existing MultiDatum keeps its main datum and gets the new item appended: main
                // m with extras [x] and item y becomes m with extras [x, y].
                if (dat instanceof MultiDatum) {
                    MultiDatum md = (MultiDatum) dat;
                    MqlDatum[] extraDat = new MqlDatum[md.getExtraDatumSize() + 1];
                    for (int i = 0; i < md.getExtraDatumSize(); i++) {
                        extraDat[i] = md.getExtraDatum(i);
                    }
                    extraDat[extraDat.length - 1] = d;
                    newDat = new MultiMqlDatum(getContext(), md.getMainDatum(), extraDat);
                } else {
                    newDat = new MultiMqlDatum(getContext(), dat, d);
                }
                newDat.setInStream(true);
                return newDat;
            });
            // Recursion receives the combined stream, so the next parameter is read from each
            // MultiMqlDatum built here.
            if (iterParam.hasNext()) { // Call recursively
                return getExtraStream(extraStream, datum, iterParam.next());
            } else {
                return extraStream;
            }
        });
    }

}
