package org.talend.maplang.hpath;

import java.util.ArrayList;
import java.util.List;

public class HPathParser {

	private final HPathConfig _cfg;
	
	public HPathParser() {
		this(null);
	}
	
	/**
	 * A null config means the default config.
	 */
	public HPathParser(HPathConfig cfg) {
		_cfg = cfg==null? new HPathConfig() : cfg;
	}
	
	public HPathContent parse(String path) {
		List<String> l = toSteps(path);
		HPathContent pc = new HPathContent();
		pc.stepNames = new String[l.size()];
		pc.dimensions = new String[l.size()][];
		for(int i = 0; i < l.size(); i++) {
			pc.stepNames[i] = toStepName(l.get(i));
			pc.dimensions[i] = toDimensions(l.get(i)).toArray(new String[0]);
		}
		return pc;
	}
	
	/**
	 * Splits on the separator outside brackets, so "a[x.y].b" gives "a[x.y]" and "b". An escape
	 * character is kept with the character after it, so "a\.b" is one step and an escaped
	 * bracket is seen as such by toStepName and toDimensions. A trailing empty step is dropped,
	 * but "a..b" keeps its inner empty step.
	 */
	private List<String> toSteps(String path) {
		List<String> l = new ArrayList<String>();
		boolean dimension = false;
		boolean escape = false;
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < path.length(); i++) {
			char c = path.charAt(i);
			if(escape) {
				escape = false;
				sb.append(c);
			} else if(c == _cfg.getStepSeparator() && !dimension) {
				l.add(sb.toString());
				sb = new StringBuilder();
			} else if( c == _cfg.getDimStartDelim() ){
				dimension = true;
				sb.append(c);
			} else if( c == _cfg.getDimEndDelim() ){
				dimension = false;
				sb.append(c);
			} else if( c == _cfg.getEscapeChar() ){
				escape = true;
				sb.append(c);
			} else {
				sb.append(c);
			}
		}
		if(sb.length() > 0)
			l.add(sb.toString());
		return l;
	}

	/**
	 * Returns the raw text inside each bracket pair, so "a[1][x]" gives "1" and "x".
	 */
	private List<String> toDimensions(String step) {
		List<String> l = new ArrayList<String>();
		boolean escape = false;
		int p = 0;
		for(int i = 0; i < step.length(); i++) {
			if(escape) {
				escape = false;
			} else {
				char c = step.charAt(i);
				if( c == _cfg.getDimStartDelim() ){
					p = i+1;
				} else if( c == _cfg.getDimEndDelim() ){
					l.add(step.substring(p, i));
				} else if( c == _cfg.getEscapeChar() ){
					escape = true;
				}
			}
		}
		return l;
	}

	/**
	 * Takes the text before the first start delimiter that has no escape character in front of it,
	 * or the whole step if there is none.
	 */
	private String toStepName(String step) {
		int p = -1;
		while( (p = step.indexOf(_cfg.getDimStartDelim(), p+1)) > -1) {
			if(p>0 && step.charAt(p-1) == _cfg.getEscapeChar()) {
				// escaped dimStart char, skip
			} else {
				return step.substring(0, p);
			}
		}
		return step;
	}

}
