/*
 * Reads an XML stream into a DOM Document and reports every parse or parser-setup failure as an
 * IOException, so callers handle one checked exception type.
 */
package com.brinorio.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class XmlHelper {
  /**
   * Parses and closes the stream; a malformed document is an IOException naming the file.
   */
  public static Document parse(InputStream in, String name) throws IOException {
    try {
      DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
      return builder.parse(in);
    } catch (SAXException e) {
      // The document name goes into the message because the SAX message alone does not say which
      // input was bad.
      throw new IOException("Invalid XML in " + name + ": " + e.getMessage(), e);
    } catch (ParserConfigurationException e) {
      throw new IOException(e);
    } finally {
      in.close();
    }
  }
}
