/*
 * Parses an XML string into an MGTreeNode tree using one shared pull parser, optionally replacing
 * sid and password attributes and payload text with "REDACTED". A start tag creates a node and
 * attaches it to the current node, an end tag steps back to the parent, and text becomes the
 * current node's value. The parser and its factory are created lazily on first use and kept in
 * static fields, so parseXML is synchronized to keep concurrent calls from sharing parser state.
 */
package com.lanvadex.v2.util;

import com.lanvadex.v2.MGLanvadex;

import java.io.StringReader;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MGXmlUtil {
	
	private static XmlPullParserFactory pf;
	private static XmlPullParser xpp;

	private static final String TAG = "MGXmlUtil";
	
	@Nullable
	public static synchronized MGTreeNode parseXML(@NotNull String xml, boolean redactPHI) {
		MGTreeNode curNode = null;
		try {
			initPullParser();
			xpp.setInput(new StringReader(xml));
			int eventType = xpp.next();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					MGTreeNode parentNode = curNode;
					curNode = new MGTreeNode(xpp.getName());
					curNode.setParent(parentNode);
				
					if (xpp.getAttributeCount() > 0) {
						for (int i = 0; i < xpp.getAttributeCount(); i++) {
							// With redaction on, the real sid and password values are never stored.
							if (redactPHI && ("sid".equals(xpp.getAttributeName(i)) || "password".equals(xpp.getAttributeName(i)))) {
								curNode.set(xpp.getAttributeName(i), "REDACTED");
							} else {
								curNode.set(xpp.getAttributeName(i), xpp.getAttributeValue(i));
							}
						}
					}
					
					// A node without a parent is the root, and it stays reachable through curNode.
					if (parentNode != null) {
						parentNode.addChild(curNode);
					}
					
					break;
				case XmlPullParser.END_TAG:
					// The root node is never left, so it is what remains at the end
					MGTreeNode parent = curNode.getParent();
					if (parent != null) {
						curNode = parent;
					}
					break;
				case XmlPullParser.TEXT:
					if (curNode == null) {
						break;
					}
				
					if (redactPHI && xpp.getAttributeCount() > 0) {
						for (int i = 0; i < xpp.getAttributeCount(); i++) {
							if ("sid".equals(xpp.getAttributeName(i)) || "password".equals(xpp.getAttributeName(i))) {
								curNode.set(xpp.getAttributeName(i), "REDACTED");
							}
						}
					}
				
					if (redactPHI && "payload".equals(curNode.getName().trim())) {
						curNode.setValue("REDACTED");
					} else {
						String value = xpp.getText();
						// Payload text is passed through StringEscapeUtils.unescapeXml before it
						// is stored, which turns escaped markup back into characters.
						if (curNode.getName().equals("payload")) {
							value = StringEscapeUtils.unescapeXml(value);
						}
						curNode.setValue(value);
					}
					break;
				}	
				eventType = xpp.next();
			}
		} catch (Exception e) {
			printStackTrace(e);
		}	
		return curNode;
	}

	/**
	 * The factory is namespace-aware. Both objects are built once and reused by later calls, and
	 * setInput resets the parser for each new string.
	 */
	private static void initPullParser() throws XmlPullParserException {
		if(xpp == null) {
			if (pf == null) {
				pf = XmlPullParserFactory.newInstance();
				pf.setNamespaceAware(true);
			}
		    xpp = pf.newPullParser();
		}
	}
	
	private static void printStackTrace(Exception e) {
		MGLanvadex.printStackTrace(e, TAG);
	}
}
