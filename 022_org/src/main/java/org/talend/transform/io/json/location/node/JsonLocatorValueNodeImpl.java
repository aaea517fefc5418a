/*
 * Holds a single JSON value together with the Location of its source text. The factories create it
 * without a location, and location(start, end) sets one and returns the node so calls can chain.
 */
package org.talend.transform.io.json.location.node;

import org.talend.transform.io.json.location.Location;
import org.talend.transform.io.json.location.Position;
import org.talend.transform.io.json.parse.node.JsonValueNode;

@SuppressWarnings("serial")
public class JsonLocatorValueNodeImpl extends JsonValueNode implements JsonLocatorNode {
	protected Location location;

	@Override
	public Location location() {
		return location;
	}

	public JsonLocatorValueNodeImpl location(Position start, Position end) {
		this.location = new Location(start, end);
		return this;
	}
	
	public static JsonLocatorValueNodeImpl newValueNode(Object val) {
		JsonLocatorValueNodeImpl jsonValueNode = new JsonLocatorValueNodeImpl();
		jsonValueNode.setValue(val);
		return jsonValueNode;
	}


	public static JsonValueNode instance(Object o) {
		return (JsonValueNode)newValueNode(o);
	}

}
