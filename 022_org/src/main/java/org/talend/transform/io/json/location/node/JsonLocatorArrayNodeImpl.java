/*
 * Builds a JSON array node by reading its elements from a JsonLocatorNodeTokener, and records the
 * span of the array's source text as its Location.
 */
package org.talend.transform.io.json.location.node;

import org.talend.transform.io.json.location.JsonLocatorNodeTokener;
import org.talend.transform.io.json.location.Location;
import org.talend.transform.io.json.location.Position;
import org.talend.transform.io.json.parse.node.JsonArrayNode;

@SuppressWarnings("serial")
public class JsonLocatorArrayNodeImpl extends JsonArrayNode implements JsonLocatorNode {

	protected Location location;
	
	@Override
	public Location location() {
		return location;
	}
	
	public JsonLocatorArrayNodeImpl(JsonLocatorNodeTokener x) {
		/*
		    ELEMENT = S VALUE S
		    ELEMENTS = ELEMENT *(, ELEMENT)
		    ARRAY = [ ELEMENTS ] / [ S ]
		*/

		Object o;

		Position start = x.position();
		x.validArrayNodeStart();
		// End is tested before each value, so an empty array stops at once, and again after each
		// value, so the closing token ends the loop.
		for (;;)
		{
			if (x.validArrayNodeEnd())
				break;
			o = x.nextValue();
			put(o);
			if (x.validArrayNodeEnd())
				break;
		}

		Position end = x.position();
		this.location = new Location(start, end);
	}
}
