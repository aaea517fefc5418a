/*
 * Base for the command-line tools: opens input files as byte streams and writes text results line
 * by line, in the charset that each subclass supplies through getCharset.
 */
package org.talend.maplang.mql.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractDsqlTool {

	protected InputStream getInputStream(String inputFilePath) throws IOException {
		File inputFile = new File(inputFilePath);
		return new FileInputStream(inputFile);
	}

	protected void writeTextResult(String result, String resultFilePath) throws IOException {
		Path resultFile = Paths.get(resultFilePath);

		Path resultDirPath = resultFile.getParent();
		if (resultDirPath != null) {
			Files.createDirectories(resultDirPath);
		}
		// Carriage returns are dropped before splitting on line feeds, so CRLF text becomes plain
		// lines, and Files.write ends each line with the platform separator.
		String res = result.replace("\r", "");
		String[] resLines = res.split("\n");
		List<String> lines = new ArrayList<String>();
		for (String line : resLines) {
			lines.add(line);
		}
		Files.write(resultFile, lines, getCharset());
	}

	protected abstract Charset getCharset();
}
