/*
 * Builds a JSON object node from a JsonLocatorNodeTokener. It stores each key/value pair and, per
 * key in mapLocations, the source positions of the entry, the key and the value, alongside the
 * Location of the whole object. Positions are read from the tokener before and after each step, so
 * the order of calls decides which span each Position marks.
 */
package org.talend.transform.io.json.location.node;

import java.util.LinkedHashMap;

import org.talend.transform.io.json.location.JsonLocatorNodeTokener;
import org.talend.transform.io.json.location.Location;
import org.talend.transform.io.json.location.MapLocation;
import org.talend.transform.io.json.location.Position;
import org.talend.transform.io.json.org.json.JSONException;
import org.talend.transform.io.json.parse.node.JsonObjectNode;

@SuppressWarnings("serial")
public class JsonLocatorObjectNodeImpl extends JsonObjectNode implements JsonLocatorNode, JsonMapLocatorNode {
	protected Location location;

	@Override
	public Location location() {
		return location;
	}
	
	public JsonLocatorObjectNodeImpl(JsonLocatorNodeTokener x) throws JSONException {
        /*
         * Loop through the pairs <string> ':' <json> until no further key
         * is found, recording the location of each key and value.
         */
        Object key;
        Object value;

		Position start = x.position();
		x.validObjectNodeStart();
		
        while (true){
        	key = x.validKey();
        	if(key == null){
        		break;
        	}

			// The key start is derived back from the position just after the key: a 3-character
			// key ending at column 12 starts at column 12-2-3 = 7, on the same line.
			Position keyEnd1 = x.position();
			// the key is enclosed in two quotes
			Position keyStart = new Position(keyEnd1.getCol()-2-key.toString().length(), keyEnd1.getLin());
        	 
        	x.validSeparator(this, key);
        	
			Position valueStart = x.position();
        	value = key == null ? null : x.validValue(this, key.toString());
			Position valueEnd = x.position();
			
			// A null value leaves the pair out of both maps, and the loop goes on to the next key.
			if (key == null || value == null) {
				continue;
			}
			super.put(key.toString(), value);
			this.mapLocations.put(key.toString(), new MapLocation().entry(keyStart, valueEnd)
					.key(keyStart, keyEnd1)
					.value(valueStart, valueEnd));
			if(x.validObjectNodeEnd())
				break;
        }

		Position end = x.position();
		this.location = new Location(start, end);
    }
	
	private LinkedHashMap<String, MapLocation> mapLocations = new LinkedHashMap<>();

	@Override
	public LinkedHashMap<String, MapLocation> mapLocations() {
		return mapLocations;
	}
}
