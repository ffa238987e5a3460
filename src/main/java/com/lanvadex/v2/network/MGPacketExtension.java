/*
 * Holds one XML element as a name, an attribute map and a value that may already contain child
 * markup, and writes it back out with toXML.
 */
package com.lanvadex.v2.network;

import com.lanvadex.v2.xmpp.smack.packet.PacketExtension;
import com.lanvadex.v2.xmpp.smack.util.StringUtils;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MGPacketExtension implements PacketExtension {
	private String name;
	private String value;
	private Map<String, String> attmap;

	public MGPacketExtension(@NotNull String name, String value, Map<String, String> attmap) {
		this.name = name;
		// Only an element named "payload" has its value XML-escaped, so any markup inside it is
		// kept as text. Other values, such as serialised children from MGMessageProvider, stay raw
		// and are written unchanged.
		this.value = name.equals("payload") ? StringUtils.escapeForXML(value) : value;
		this.attmap = attmap;
	}

	@Override
	public String getElementName() {
		return name;
	}

	@Nullable
	@Override
	public String getNamespace() {
		return null;
	}

	public String getValue() {
		return value;
	}

	public String getAttribute(String key) {
		return attmap.get(key);
	}

	@NotNull
	@Override
	public String toXML() {
		// Attribute values are escaped but keys are not, and their order follows the map's
		// iteration. A null value gives a self-closing tag: name "b" with {id: "1"} gives <b
		// id="1" />, while an empty value gives <b id="1"></b>.
		StringBuilder sb = new StringBuilder().append("<").append(name);

		if (attmap != null) {
			for (Map.Entry<String, String> entry : attmap.entrySet()) {
				sb.append(" ").append(entry.getKey()).append("=\"").append(StringUtils.escapeForXML(entry.getValue())).append("\"");
			}
		}

		if (value == null) return sb.append(" />").toString();

		return sb.append(">").append(value).append("</").append(name).append(">").toString();
	}
}
