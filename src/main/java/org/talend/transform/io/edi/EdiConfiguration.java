/*
 * Settings an EDI reader needs: input encoding with a fallback, input trimming, and the root loop
 * model built from the schema.
 */
package org.talend.transform.io.edi;

import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.edi.model.EdiLoop;

public interface EdiConfiguration extends RepConfiguration {

   public String getEncodingOrDefault();

   public String getEncoding();

   @Override
   public boolean isTrimInput();

   public EdiLoop getLoop();

   public void setLoop(EdiLoop loop);
}
