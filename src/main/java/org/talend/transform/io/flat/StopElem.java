/*
 * Describes one stop condition held in a StopList: a type code, the stop string used for matching,
 * its original form for printing, the delimiting element, and optional min and max counts. copyTo
 * clones the condition into another list. Equality is checked at three levels: type and string;
 * then counts (and the element when counts are set); then the element always. hashCode uses only
 * the parts that every level compares. toString builds a localized description for diagnostics.
 */
package org.talend.transform.io.flat;

public class StopElem
{
    //////////////////////////////
    // Static Constants
    //////////////////////////////

    public static final int SE_EXPR = 1;
    public static final int SE_EOF = 2;
    public static final int SE_ELEM_SPECIFIED = 3; // A child element
    public static final int SE_PARENT_DELEGATE = 4; // Element specified in parent
    public static final int SE_ANY = 5; // Some other tag


    //////////////////////////////
    // Instance Members
    //////////////////////////////

    FlatElemNode _delimElem;
    /**
     * Compared by equality and hashing; _origStopString is used only for printing.
     */
    String _stopString;
    String _origStopString;
    /**
     * Printed in parentheses after the original string; the constructor leaves it at 0.
     */
    int _stopStringCompareLength;
    StopList _stopList;
    int _minCount; // -1 if not used
    int _maxCount; // -1 if not used
    int _type;


    //////////////////////////////
    // Constructors
    //////////////////////////////

    public StopElem(
        StopList stopList,
        FlatElemNode delimElem, String stopString,
        String origStopString, int type )
    {
        _delimElem = delimElem;
        _stopString = stopString;
        _origStopString = origStopString;
        _type = type;
        _stopList = stopList;
    }


    //////////////////////////////
    // Public Methods
    //////////////////////////////

    public StopElem copyTo(StopList stopList)
    {
        // The new instance shares the same element and strings. Only the owning list differs, and
        // the counts are carried over.
        StopElem se = new StopElem(
            stopList, _delimElem, _stopString, _origStopString, _type );
        se._minCount = _minCount;
        se._maxCount = _maxCount;
        return se;
    }


    /**
     * Ignores counts, the element and the original string; two null stop strings count as equal.
     */
    public boolean stopContentEqualsNoCounts(Object other)
    {
        if ( (other instanceof StopElem) == false )
            return false;
        final StopElem oStopElem = (StopElem)other;
        if ( oStopElem._type != _type )
            return false;
        return stringEquals(oStopElem._stopString, _stopString);
    }


    public boolean stopContentEquals(Object other)
    {
        if ( stopContentEqualsNoCounts(other) == false )
            return false;

        final StopElem oStopElem = (StopElem)other;
        if ( oStopElem._minCount != _minCount )
            return false;
        if ( oStopElem._maxCount != _maxCount )
            return false;
        // The delimiting element only matters here when a count is set.
        if ( hasCounts() )
        {
            if ( _delimElem.equals(oStopElem._delimElem) == false )
                return false;
        }
        return true;
    }


    public boolean hasCounts()
    {
        // A count of 0 counts as set; -1 marks it unused.
        if ( (_minCount >= 0) || (_maxCount >= 0) )
            return true;
        return false;
    }


    public int hashCode()
    {
        // Both fields are compared by all three equality levels, so equal objects hash alike; an
        // SE_EOF condition with a null string hashes to 2.
        return _type + ((_stopString != null) ?
            _stopString.hashCode() :
            0);
    }


    public boolean equals(Object other)
    {
        // The strictest level: it also requires the same delimiting element when no counts are
        // set.
        if ( stopContentEquals(other) == false )
            return false;
        final StopElem oStopElem = (StopElem)other;
        return oStopElem._delimElem.equals(_delimElem);
    }



    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        sb.append("{");
        if (_origStopString != null)
        {
            sb.append("'" +
                      StopListPrintUtils.escapeForPrint(_origStopString) +
                      "'"
                );
            sb.append(" (" + _stopStringCompareLength + ")");
        }
        if ( _minCount >= 0 )
        {
            // A ", " separator is added only once the buffer holds more than the opening brace.
            sb.append((sb.length() > 1 ? ", " : "") +
                      Messages.getMessage(
                          "StopElem_MinCount",
                          Integer.valueOf(_minCount)));
        }
        if ( _maxCount >= 0 )
        {
            sb.append((sb.length() > 1 ? ", " : "") +
                      Messages.getMessage(
                          "StopElem_MaxCount",
                          Integer.valueOf(_maxCount)));
        }
        // Size limits are read from the owning list's delimiting element, not from this
        // condition's own element.
        if ( _stopList._delimElem._minSize >= 0 )
        {
            sb.append((sb.length() > 1 ? ", " : "") +
                      Messages.getMessage(
                          "StopElem_MinSize",
                          Integer.valueOf(_stopList._delimElem._minSize)));
        }
        if ( _stopList._delimElem._maxSize >= 0 )
        {
            sb.append((sb.length() > 1 ? ", " : "") +
                      Messages.getMessage(
                          "StopElem_MaxSize",
                          Integer.valueOf(_stopList._delimElem._maxSize)));
        }

        // Appends the label for the type; SE_EXPR also shows the expression text in parentheses
        // when it exists.
        switch ( _type )
        {
        case SE_EXPR:
            sb.append((sb.length() > 1 ? ", " : "") +
                      Messages.getMessage("StopElem_0"));
            if ( _delimElem._isPresentExprAsText != null )
            {
                sb.append(" (");
                sb.append(_delimElem._isPresentExprAsText);
                sb.append(")");
            }
            break;

        case SE_EOF:
            sb.append((sb.length() > 1 ? ", " : "") +
                      Messages.getMessage("StopElem_EndOfFile"));
            break;

        case SE_PARENT_DELEGATE:
            sb.append((sb.length() > 1 ? ", " : "") +
                      Messages.getMessage("StopElem_ParentDelegate"));
            break;

        case SE_ANY:
            sb.append((sb.length() > 1 ? ", " : "") +
                      Messages.getMessage("StopElem_Any"));
            break;
        }
        // The delimiting element is appended last, after an arrow.
        if ( _delimElem != null )
        {
            sb.append(" --> " + _delimElem.toString());
        }
        sb.append("}");
        return sb.toString();
    }


    //////////////////////////////
    // Static Methods
    //////////////////////////////

    public static boolean stringEquals(String str1, String str2)
    {
        // Null-safe comparison: null matches only null.
        return (str1 == null) ?
            (str2 == null) :
            str1.equals(str2);
    }
}
