/*
 * Holds one element of a parsed XML tree: its tag name, text value, attributes, child elements and
 * a link back to its parent. Children are grouped by tag name, so repeated tags such as several
 * "jid" elements share one list in insertion order. Nodes sort by their "sid" attribute and fall
 * back to "updated" when neither node has one. toMessage and toReadReceipt read known attributes
 * and the first child of each expected name to build the app's message and read-receipt objects.
 */
package com.lanvadex.v2.util;

import com.lanvadex.v2.object.MGMessage;
import com.lanvadex.v2.object.MGReadReceipt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;

public class MGTreeNode implements Comparable<MGTreeNode>{

	private String name;
	private String value;
	private MGTreeNode parent;
	/**
	 * Keyed by child tag name. Each list keeps the children of that name in the order addChild
	 * received them.
	 */
	private Map<String, List<MGTreeNode>> children;
	private Map<String, String> attMap;
	
	public MGTreeNode(String name) {
		this.name = name;
		children = new HashMap<String, List<MGTreeNode>>();
		attMap = new HashMap<String, String>();
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	public MGTreeNode getParent() {
		return parent;
	}
	
	public void setParent(MGTreeNode parent) {
		this.parent = parent;
	}
	
	/**
	 * Does not set the child's parent. The caller links both directions, as the XML parser does.
	 */
	public void addChild(@NotNull MGTreeNode node) {
		List<MGTreeNode> bucket;
		if(children.containsKey(node.getName())) {
			bucket = children.get(node.getName());
		} else {
			bucket = new ArrayList<MGTreeNode>();
			children.put(node.getName(), bucket);
		}
		bucket.add(node);
	}
	
	/**
	 * Returns null, not an empty list, when no child of that name was added.
	 */
	public List<MGTreeNode> getChild(String name) {
		return children.get(name);
	}
	
	public String get(String key) {
		return attMap.get(key);
	}
	
	/**
	 * Returns the previous value for the key, or null if it was unset.
	 */
	public String set(String key, String value) {
		return attMap.put(key, value);
	}
	
	public boolean containsKey(String key) {
		return attMap.containsKey(key);
	}
	
	@Override @NotNull
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append(this.name).append(": ").append(this.value).append(",");
		result.append("attributes:{");
		for(String key:attMap.keySet()) {
			result.append(key).append(": ").append(attMap.get(key)).append(", ");
		}
		result.append("}, ");
		result.append("children:{");
		for(List<MGTreeNode> childList:children.values()) {
			
			result.append("[");
			for(MGTreeNode child:childList) {
				result.append("{");
				result.append(child.toString());
				result.append("}");
			}
			result.append("]");
		}
		result.append("}");
		return result.toString();
	}

	@Override
	public int compareTo(@NotNull MGTreeNode another) {
		if (this.attMap.containsKey("sid")) {
			if (another.containsKey("sid")) {
				return this.attMap.get("sid").compareTo(another.get("sid"));
			} else {
				return -1;
			}
		} else {
			if (another.containsKey("sid")) {
				return 1;
			} else {
				return this.attMap.get("updated").compareTo(
						another.get("updated"));
			}
		}
	}
	
	@NotNull
	public MGMessage toMessage() {
		MGMessage message = new MGMessage();
		message.setCid(get("cid"));
		message.setSid(get("sid"));
		// Expects importance, jid, payload, time and subtype children, and reads only the first of
		// each. The literal text "null" for importance becomes 0, and any other text must parse as
		// an int.
		String importanceStr = getChild("importance").get(0).getValue();
		int importance = 0;
		if (!"null".equals(importanceStr)) {
			importance = Integer.parseInt(importanceStr);
		}
		message.setImportance(importance);
		message.setUserId(getChild("jid").get(0).getValue());
		message.setContent(StringEscapeUtils.unescapeXml(getChild("payload").get(0).getValue()));
		message.setLastUpdated(MGDateUtils.erlangStringToMillis(getChild("time").get(0).getValue()));
		message.setSubtype(getChild("subtype").get(0).getValue());
		return message;
	}

	@NotNull
	public MGReadReceipt toReadReceipt() {
		MGReadReceipt readReceipt = new MGReadReceipt();
		readReceipt.setId(get("sid"));
		readReceipt.setJid(getChild("jid").get(0).getValue());
		readReceipt.setDate(MGDateUtils.erlangStringToMillis(getChild("time").get(0).getValue()));
		return readReceipt;
	}
}
