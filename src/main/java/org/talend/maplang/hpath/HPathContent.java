/*
 * Holds a parsed path as parallel arrays, where stepNames[i] and dimensions[i] describe one step.
 * toString rebuilds the path with fixed '.', '[' and ']', ignoring any configured syntax.
 */
package org.talend.maplang.hpath;

public class HPathContent {
	public String[] stepNames;
	public String[][] dimensions;
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < stepNames.length; i++) {
			sb.append(stepNames[i]);
			for(int j = 0; j < dimensions[i].length; j++) {
				sb.append("[");
				sb.append(dimensions[i][j]);
				sb.append("]");
			}
			if(i < stepNames.length-1) sb.append(".");
		}
		return sb.toString();
	}
}
