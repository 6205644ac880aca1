/*
 * Shared DOM helpers for reading the XML patch format: they filter a NodeList down to its element
 * children, read attributes with or without a fallback, and read the text of a child element that
 * may appear at most once. Subclasses pass in nodes from an already parsed document, and nothing
 * is kept between calls.
 */
package com.welrotec.handsetdev.se.multiscript;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

abstract class AbstractMultiscriptPatchXmlFileFormat {

	protected List<Node> getNodesOnNodeList(NodeList nodeList, String nodeNameFilter)
	{
		List<Node> nodes = new ArrayList<Node>();
		int countNodes = nodeList.getLength();
		for (int iNode=0 ; iNode<countNodes ; iNode++) {
			Node nodeItem = nodeList.item(iNode);
			if (nodeItem.getNodeType() == Node.ELEMENT_NODE) {
				// Only element nodes reach this check, and the name must match exactly, including
				// case, so text and comment children are never returned.
				if (nodeItem.getNodeName().equals(nodeNameFilter) == true) {
					nodes.add(nodeItem);
				}
			}
		}
		return nodes;
	}
	
	protected List<Node> getNodesElementOnNodeList(NodeList nodeList)
	{
		List<Node> nodes = new ArrayList<Node>();
		int countNodes = nodeList.getLength();
		for (int iNode=0 ; iNode<countNodes ; iNode++) {
			Node nodeItem = nodeList.item(iNode);
			if (nodeItem.getNodeType() == Node.ELEMENT_NODE) {
				nodes.add(nodeItem);
			}
		}
		return nodes;
	}
	
	protected String getNodeAttribute(Node node, String attributeName, String defaultValue) {
		String attributeValue = getNodeAttribute(node, attributeName);
		return (attributeValue != null ? attributeValue : defaultValue);
	}
	
	protected String getNodeAttribute(Node node, String attributeName) 
	{
		String attributeValue = null;
		if (node != null && attributeName != null)
		{
			if (node.hasAttributes())
			{
				// The cast treats any node that has attributes as an Element. hasAttribute then
				// tells a missing attribute, which stays null, apart from one set to an empty
				// value.
				Element element = (Element) node;
				if (element.hasAttribute(attributeName)) {
					attributeValue = element.getAttribute(attributeName);
				}
			}
		}
		
		return attributeValue;
	}
	
	protected String getNodeValueOnNode(Node node, String subNodeName, String defaultValue) throws MultiscriptPatchException
	{
		String nodeValue = defaultValue;
		
		NodeList subNodes = node.getChildNodes();
		int countSubNodes = subNodes.getLength();
		boolean isNodeFound = false;
		for (int iNode=0; iNode < countSubNodes ; iNode++)
		{
			Node nodeItem = subNodes.item(iNode);
			if (nodeItem.getNodeType() == Node.ELEMENT_NODE) {
				if (nodeItem.getNodeName().equals(subNodeName) == true)
				{
					// If a second child with the same name is found, the call fails instead of
					// keeping the last value. If no child matches, defaultValue is returned
					// unchanged.
					if (isNodeFound == true) {
						throw new MultiscriptPatchException("Node <"+subNodeName+"> must be unique !!");
					}
					nodeValue = nodeItem.getTextContent();
					isNodeFound = true;
				}
			}
		}
		
		return nodeValue;
	}
	
}
