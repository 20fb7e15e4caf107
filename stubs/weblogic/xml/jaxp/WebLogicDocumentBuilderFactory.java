/*
 * Stand-in for WebLogic's weblogic.xml.jaxp.WebLogicDocumentBuilderFactory,
 * which can't be had here: the parsing is Xerces'.
 */
package weblogic.xml.jaxp;

import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;

public class WebLogicDocumentBuilderFactory extends DocumentBuilderFactoryImpl {
}
