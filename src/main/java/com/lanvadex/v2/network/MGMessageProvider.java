/*
 * Turns an XML element and everything inside it into an MGPacketExtension by recursive descent
 * over an XmlPullParser. parseExtension copies the element's attributes, parses each child element
 * with a recursive call and keeps the text. createReturnExtension then writes the children back
 * out as XML after that text to form the value.
 */
package com.lanvadex.v2.network;

import com.lanvadex.v2.xmpp.smack.provider.PacketExtensionProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xmlpull.v1.XmlPullParser;

public class MGMessageProvider implements PacketExtensionProvider {

	@NotNull
	protected MGPacketExtension createReturnExtension(String name, String namespace, Map<String, String> attmap, @NotNull List<MGPacketExtension> content, @Nullable String value) {
		StringBuilder sb = new StringBuilder();
		if (value != null) {
			sb.append(value);
		}
		for (MGPacketExtension pe : content) {
			sb.append(pe.toXML());
		}
		return new MGPacketExtension(name, sb.toString(), attmap);
	}

	@NotNull
	@Override
	public MGPacketExtension parseExtension(@NotNull XmlPullParser parser) throws Exception {
		String name = parser.getName();

		String value = null;
		Map<String, String> attMap = new HashMap<>();
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			attMap.put(parser.getAttributeName(i), parser.getAttributeValue(i));
		}
		List<MGPacketExtension> extensions = new ArrayList<>();

		int tag;
		do {
			tag = parser.next();
			if (tag == XmlPullParser.START_TAG) {
				extensions.add(parseExtension(parser));
			} else if (tag == XmlPullParser.TEXT) {
				// Only the last text event is kept. For <a>x<b/>y</a>, value ends as "y", and the
				// built value is "y<b />".
				value = parser.getText();
			}
		} while (tag != XmlPullParser.END_TAG);

		return createReturnExtension(name, null, attMap, extensions, value);
	}
}
