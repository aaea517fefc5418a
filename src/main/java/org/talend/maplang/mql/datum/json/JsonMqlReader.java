/*
 * Reads JSON into an MQL datum from a String, a Reader, or an InputStream with an encoding. Both
 * public readInput methods lead into the protected one and pass null for the unused source. When
 * neither schema is given, JsonDatumReader reads the input and the MQL schema is built
 * dynamically. When either schema is given, JsonDatumChecker reads the input against an MQL
 * schema. JsonDatumException from either path is rethrown as MqlDatumException carrying the same
 * message.
 */
package org.talend.maplang.mql.datum.json;

import java.io.InputStream;
import java.io.Reader;

import org.talend.maplang.mql.datum.DatumContext;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.MqlDatumException;
import org.talend.maplang.mql.datum.MqlReader;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.impl.MqlSchemaUtils;

public class JsonMqlReader implements MqlReader {

  @Override
  public MqlDatum readInput(DatumContext context, String name, InputStream inputStream,
      String encoding, MqlSchema inputMqlSchema, Object inputSchema) {
    // Passes a null object input, so the stream and encoding path is taken.
    return readInput(context, name, null, inputStream, encoding, inputMqlSchema, inputSchema);
  }

  @Override
  public MqlDatum readInput(DatumContext context, String name, Object input,
      MqlSchema inputMqlSchema, Object inputSchema) {
    // Passes a null stream and encoding, so the object input must be a String or a Reader.
    return readInput(context, name, input, null, null, inputMqlSchema, inputSchema);
  }

  protected MqlDatum readInput(DatumContext context, String name, Object input,
      InputStream inputStream, String encoding, MqlSchema inputMqlSchema, Object inputSchema) {
    // Providing only one of the two schemas is enough to select the checking path.
    if (inputSchema == null && inputMqlSchema == null) {
      /*
       * If no schema is provided, just read the JSON and let the MQL schema be dynamically built
       */
      return readJsonDatum(context, name, input, inputStream, encoding, inputMqlSchema,
          inputSchema);
    } else {
      /*
       * If a schema is provided build a JsonDatum, created by checking/converting data if necessary
       */
      return checkJsonDatum(context, name, input, inputStream, encoding, inputMqlSchema,
          inputSchema);
    }
  }

  protected MqlDatum readJsonDatum(DatumContext context, String name, Object input,
      InputStream inputStream, String encoding, MqlSchema inputMqlSchema, Object inputSchema) {
    MqlDatum datum = null;
    try {
      JsonDatumReader jsonDatumReader = new JsonDatumReader(context);
      jsonDatumReader.setMqlSchemaBuilderMode(context.getMqlSchemaBuilderMode(), true);
      // An object input takes priority over the stream, and any type other than String or Reader
      // is rejected.
      if (input != null) {
        if (input instanceof String s) {
          datum = jsonDatumReader.readJsonDatum(name, s);
        } else if (input instanceof Reader r) {
          datum = jsonDatumReader.readJsonDatum(name, r);
        } else {
          throw new MqlDatumException(
              Messages.getMessage("JsonMqlReader.unsupportedInput", input.getClass().getName()));
        }
      } else {
        datum = jsonDatumReader.readJsonDatum(name, inputStream, encoding);
      }
      return datum;
    } catch (JsonDatumException e) {
      throw new MqlDatumException(e.getMessage(), e);
    }
  }

  protected MqlDatum checkJsonDatum(DatumContext context, String name, Object input,
      InputStream inputStream, String encoding, MqlSchema inputMqlSchema, Object inputSchema) {
    // When only the input schema is given, it is converted into an MQL schema. When an MQL schema
    // is given, inputSchema is ignored and the MQL schema is registered with the context's
    // registry before the input is checked.
    if (inputMqlSchema == null) {
      // Build MQL schema from the given input schema
      inputMqlSchema = MqlSchemaUtils.buildMqlSchema(context, inputSchema);
    } else {
      // Register all from the given schema
      context.getMqlSchemaRegistry().registerAll(inputMqlSchema, false);
    }
    MqlDatum datum = null;
    try {
      JsonDatumChecker jsonDatumChecker = new JsonDatumChecker(context, inputMqlSchema);
      if (input != null) {
        if (input instanceof String s) {
          datum = jsonDatumChecker.checkJsonDatum(name, s);
        } else if (input instanceof Reader r) {
          datum = jsonDatumChecker.checkJsonDatum(name, r);
        } else {
          throw new MqlDatumException(
              Messages.getMessage("JsonMqlReader.unsupportedInput", input.getClass().getName()));
        }
      } else {
        datum = jsonDatumChecker.checkJsonDatum(name, inputStream, encoding);
      }
      return datum;
    } catch (JsonDatumException e) {
      throw new MqlDatumException(e.getMessage(), e);
    }

  }

}
