/*
 * Turns a series of target elements into balanced start and end element events on the
 * SaxMultiLevelEvents receiver, using a stack of the elements that are currently open.
 * startAndPush opens every visible element on the target's root path that lies below the current
 * top. If the target is not below the top, it hands off to endAndPop instead. endAndPop picks the
 * visible node to close up to and then calls the protected overload, which pops entries and emits
 * end events. Each push is paired with doStartElem and each pop with doEndElem, so the stack
 * always mirrors the open events.
 */
package org.talend.transform.io.flat;

import java.io.IOException;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

//////////////////////////////////////////////////////////////////////
// Delegate to use when writer has the capability of
// handling multiple-level elements.  Caller invokes
// startAndPush / endAndPop to indicate levels are being entered /
// exited.  This delegate will keep a stack of current elements and
// produce start/end events for the current operation.
public class SaxMultiLevelDelegate
{
    private static final Logger _log;
    static {
        _log = LoggerFactory.getLogger(SaxMultiLevelDelegate.class);
    }


    //////////////////////////////
    // Instance Members
    //////////////////////////////

    protected final SaxMultiLevelEvents _events;
    /**
     * Open elements in root-to-leaf order; the top is the innermost element whose start event has
     * been sent.
     */
    protected final Stack<FlatElemNode> _stack;


    //////////////////////////////
    // Constructors
    //////////////////////////////

    public SaxMultiLevelDelegate(SaxMultiLevelEvents events)
    {
        _events = events;
        _stack = new Stack<FlatElemNode>();
    }


    //////////////////////////////
    // Public Methods
    //////////////////////////////


    public boolean isStackEmpty()
    {
        if ( _stack.size() == 0 )
            return true;
        return false;
    }


    /**
     * Returns the delegate's own Stack instance, so any change a caller makes affects later start
     * and end decisions.
     */
    public Stack<FlatElemNode> getStack()
    {
        return _stack;
    }

    public void startAndPush(FlatElemNode targetElem)
         throws IOException, SAXException
    {
        FlatElemNode currentElem = null;
        if ( _stack.size() > 0 )
            currentElem = _stack.peek();
        if ( _log.isDebugEnabled() )
        {
            _log.debug("startAndPush: current: " + currentElem +
                     " target: " + targetElem);
        }

        // When the target is not under the open element, nothing is started here: endAndPop closes
        // elements and the method returns without pushing the target.
        if (
            (currentElem != null) &&
            (currentElem.isAncestorOf(targetElem) == false)
            )
        {
            endAndPop(targetElem);
            return;
        }

        // Get current elements
        TreePath path = targetElem.getVisibleTreePathToRoot();
        int pathLen = path.getPathCount();
        int i = 0;
        // Skips the path entries that are already open by finding the current element and starting
        // just after it; for a visible path root,A,B,C with A open, i stops at 2, so B and C are
        // pushed. If it is not found, i reaches pathLen and nothing is pushed.
        if ( currentElem != null )
        {
            for (; i < pathLen; i++)
            {
                if ( path.getPathComponent(i) == currentElem )
                {
                    ++i;
                    break;
                }
            }
        }
        // Pushes from outer to inner so the start events nest; with an empty stack i is 0 and the
        // whole visible path is started.
        for (; i < pathLen; i++)
        {
            currentElem = (FlatElemNode)path.getPathComponent(i);
            _stack.push(currentElem);
            _events.doStartElem(currentElem);
        }
    }


    public void endAndPop(FlatElemNode targetElem)
        throws SAXException, IOException
    {
        // Get existing nodes
        FlatElemNode currentElem = _stack.peek();
        if ( _log.isDebugEnabled() )
        {
            _log.debug("endAndPop: current: " + currentElem +
                     " target: " + targetElem);
        }

        // The target is above the innermost open element, so everything from that element up to
        // and including the target is closed.
        if ( targetElem.isAncestorOf(currentElem) )
        {
            TreePath currentPath = currentElem.getVisibleTreePathToRoot();
            endAndPop(currentPath, targetElem);
            return;
        }
        // The target is below the open element, so nothing needs closing.
        if ( currentElem.isAncestorOf(targetElem) )
        {
            // just continue
            return;
        }

        // OK, get the nearest common parent
        FlatElemNode sharedAnc = currentElem.getSharedAncestor(targetElem);

        // Get the full paths, including the invisible elements,
        // of the current and target elements
        TreePath currentPath = currentElem.getTreePathToRoot();
        int currentPathLen = currentPath.getPathCount();
        TreePath targetPath = targetElem.getTreePathToRoot();
        int targetPathLen = targetPath.getPathCount();
        FlatElemNode currentSharedAncChild = null;
        // Finds, on each full path including invisible nodes, the child of the shared ancestor
        // that leads toward that element.
        for (int i = 0; i < currentPathLen; i++)
        {
            if ( currentPath.getPathComponent(i) == sharedAnc )
            {
                currentSharedAncChild =
                    (FlatElemNode)currentPath.getPathComponent(i + 1);
                break;
            }
        }
        FlatElemNode targetSharedAncChild = null;
        for (int i = 0; i < targetPathLen; i++)
        {
            if ( targetPath.getPathComponent(i) == sharedAnc )
            {
                targetSharedAncChild =
                    (FlatElemNode)targetPath.getPathComponent(i + 1);
                break;
            }
        }
        FlatElemNode nodeToEnd;
        // If the target's branch comes later under the shared ancestor, only the current branch is
        // closed and the ancestor stays open; otherwise the ancestor closes too. Example: children
        // X at 0 and Y at 1, current under X, target under Y: 1 > 0 ends X.
        if (
            (sharedAnc.getIndex(targetSharedAncChild) >
             sharedAnc.getIndex(currentSharedAncChild)) )
        {
            nodeToEnd = currentSharedAncChild;
        }
        else
        {
            nodeToEnd = sharedAnc;
        }

        // Now, make sure this element is visible
        while ( nodeToEnd.isVisible() == false )
        {
            nodeToEnd = nodeToEnd.getParent();
        }

        // The visible path is used because it matches the stack entries one to one.
        currentPath = currentElem.getVisibleTreePathToRoot();
        endAndPop(currentPath, nodeToEnd);
    }


    //////////////////////////////
    // Protected Methods
    //////////////////////////////


    // Will be one of the paths found by getVisibleTreePathToRoot
    protected void endAndPop(TreePath path, FlatElemNode targetElem)
        throws SAXException, IOException
    {
        // Walks from the deepest path entry upward, popping one stack entry and sending one end
        // event per node, and stops after the target is handled.
        for (int i = path.getPathCount() - 1; ; i--)
        {
            FlatElemNode currentElem = (FlatElemNode)path.getPathComponent(i);
            _stack.pop();
            _events.doEndElem(currentElem);
            if ( currentElem == targetElem )
                break;
        }
    }
}
