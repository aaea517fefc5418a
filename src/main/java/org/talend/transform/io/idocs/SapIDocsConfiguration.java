/*
 * Holds the SAP IDoc representation settings as a mutable bean: an encoding, three type names, and
 * two flags for trimming trailing fields. Each setter returns the same instance, so settings can
 * be chained. The static from method builds one instance and copies all six values into it from an
 * element configuration's rep config. The encoding can stay null; getEncodingOrDefault then
 * supplies a fallback, and that is the getter the reader calls.
 */
package org.talend.transform.io.idocs;

import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.SapIDocsRepConfig;

/**
 * Simple java bean describing the REP SAP IDOCs related configuration.
 */
public class SapIDocsConfiguration implements RepConfiguration {

	/**
	 * A null value means no encoding was configured; see getEncodingOrDefault.
	 */
	private String _encoding;                  
	private String _idoctyp;
	private String _cimtyp;
	private String _mestyp;
	
	/**
	 * Both trim flags start true, so a bean built without calling their setters trims both kinds
	 * of trailing fields.
	 */
	private boolean _trimTrailingEmptyFields = true;
	private boolean _trimTrailingZeroFields = true;
	
	public String getEncoding() {
	   return _encoding;
   }

	public SapIDocsConfiguration setEncoding(String encoding) {
	   this._encoding = encoding;
	   return this;
   }

	public String getEncodingOrDefault() {
	   // Only null falls back to "UTF-8"; an empty string is returned unchanged.
	   return _encoding == null ? "UTF-8" : _encoding;
	}
	
	public String getIdoctyp() {
	   return _idoctyp;
   }

	public SapIDocsConfiguration setIdoctyp(String idoctyp) {
	   this._idoctyp = idoctyp;
	   return this;
   }

	public String getCimtyp() {
	   return _cimtyp;
   }

	public SapIDocsConfiguration setCimtyp(String cimtyp) {
	   this._cimtyp = cimtyp;
	   return this;
   }

	public String getMestyp() {
	   return _mestyp;
   }

	public SapIDocsConfiguration setMestyp(String mestyp) {
	   this._mestyp = mestyp;
	   return this;
   }
	
	
	public boolean isTrimTrailingEmptyFields() {
	   return _trimTrailingEmptyFields;
   }

	public SapIDocsConfiguration setTrimTrailingEmptyFields(boolean ignoreTrailingEmptyFields) {
	   this._trimTrailingEmptyFields = ignoreTrailingEmptyFields;
	   return this;
   }

	public boolean isTrimTrailingZeroFields() {
	   return _trimTrailingZeroFields;
   }

	public SapIDocsConfiguration setTrimTrailingZeroFields(boolean ignoreTrailingZeroFields) {
	   this._trimTrailingZeroFields = ignoreTrailingZeroFields;
	   return this;
   }

	/**
	 * Creates a configuration object from a ${@link ElementIOConfig}
	 * configuration.
	 * 
	 * @param config
	 *           the element configuration. The configuration information is in
	 *           ${@link ElementIOConfig#getRepConfig()}.
	 * @return a configuration.
	 */
	public static RepConfiguration from(ElementIOConfig config) {
		// The cast assumes the rep config is a SapIDocsRepConfig; any other type throws
		// ClassCastException here.
		SapIDocsRepConfig repConfig = (SapIDocsRepConfig) config.getRepConfig();
		// Every setter returns this, so the chain yields the one new object with all six settings
		// copied.
		return new SapIDocsConfiguration()
      		.setCimtyp(repConfig.getCimtyp())
      		.setEncoding(repConfig.getEncoding())
      		.setIdoctyp(repConfig.getIdoctyp())
      		.setMestyp(repConfig.getMestyp())
      		.setTrimTrailingEmptyFields(repConfig.getTrimTrailingEmptyFields())
      		.setTrimTrailingZeroFields(repConfig.getTrimTrailingZeroFields());
	}
	
}
