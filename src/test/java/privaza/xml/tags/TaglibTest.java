/*
 * Parses the tag library descriptor from the classpath and, for every tag element, loads its
 * tag-class and looks up a one-String setter for each declared attribute. Any class or setter that
 * is missing throws and fails the test. The tag names must then be exactly the six expected ones,
 * no more and no fewer.
 */
package privaza.xml.tags;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The tag library descriptor that the jar carries, as a JSP container
 * reads it: every tag's class loads and has a setter for each attribute.
 */
public class TaglibTest {

  /**
   * Takes the first descendant with that name in document order, so a tag's own name must come
   * before its attributes' names. A missing child makes item(0) null and throws
   * NullPointerException.
   */
  private static String text(Element element, String name) {
    return element.getElementsByTagName(name).item(0).getTextContent().trim();
  }

  @Test
  public void descriptorNamesTheSixTagsWithTheirClassesAndSetters()
    throws Exception {
    Document tld = DocumentBuilderFactory.newInstance().newDocumentBuilder()
      .parse(getClass().getResourceAsStream("/META-INF/taglib.tld"));
    NodeList tags = tld.getElementsByTagName("tag");
    Set names = new HashSet();
    for (int i = 0; i < tags.getLength(); i++) {
      Element tag = (Element)tags.item(i);
      names.add(text(tag, "name"));
      Class type = Class.forName(text(tag, "tag-class"));
      NodeList attributes = tag.getElementsByTagName("attribute");
      for (int j = 0; j < attributes.getLength(); j++) {
        String name = text((Element)attributes.item(j), "name");
        // getMethod throws NoSuchMethodException when the setter is absent; for example, attribute
        // media needs setMedia(String).
        type.getMethod("set" + Character.toUpperCase(name.charAt(0))
          + name.substring(1), new Class[] { String.class });
      }
    }
    assertEquals(new HashSet(Arrays.asList(new String[] { "xslt",
      "xsltStylesheet", "xsltXml", "setParameter", "setOutputParameter",
      "setAttribute" })), names);
  }
}
