package com.welrotec.handsetdev.se.script;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The {@code AbstractESIMPatcherXMLScriptFormat} class is an
 * helper to provide common methods for sub class which manage XML script
 */
public class AbstractESIMPatcherXMLScriptFormat
{
    // ----------------------------------------------------------------------------------------------------------------
    // - Methods
    // ----------------------------------------------------------------------------------------------------------------
    /**
     * @brief {@brief Extract list of Node which respect the node name in the input list}
     * @param nodeList : list of Node where to do the research
     * @param nodeNameFilter : node name filter
     * @return List<Node>
     */
    protected List<Node> getNodesOnNodeList(NodeList nodeList, String nodeNameFilter)
    {
        // Returns a new list, empty rather than null when nothing matches, in the order of the
        // input list. A null nodeList throws NullPointerException.
        List<Node> nodes = new ArrayList<>();

        final int countNodes = nodeList.getLength();
        for(int iNode = 0; iNode < countNodes; iNode++){
            // The name check is exact and case-sensitive against the node's qualified name, so
            // "x:seq" does not match "seq". A null filter matches nothing.
            Node nodeItem = nodeList.item(iNode);
            // Verify if it's an Element node
            if((nodeItem.getNodeType() == Node.ELEMENT_NODE) &&
               (nodeItem.getNodeName().equals(nodeNameFilter)))
            {
                nodes.add(nodeItem);
            }
        }
        return(nodes);
    }

    /**
     * @brief {@brief Extract list of Node Element in the input list}
     * @param nodeList : list of Node where to do the research
     * @return List<Node>
     */
    protected List<Node> getNodesElementOnNodeList(NodeList nodeList)
    {
        List<Node> nodes = new ArrayList<>();
        
        final int countNodes = nodeList.getLength();
        for(int iNode = 0; iNode < countNodes; iNode++){
            Node nodeItem = nodeList.item(iNode);
            // Verify if it's an Element node
            if(nodeItem.getNodeType() == Node.ELEMENT_NODE){
                nodes.add(nodeItem);
            }
        }
        return(nodes);
    }

    /**
     * @brief {@brief Extract node Attribute, with default value if not defined}
     * @param node : Node where to extract Attribute
     * @param attributeName : Attribute name
     * @param defaultValue : default value
     * @return String
     */
    protected String getNodeAttribute(Node node,
                                        String attributeName,
                                        String defaultValue)
    {
        // An attribute that is present with an empty value returns "" and not the default. Only an
        // absent attribute, a null node or a null name falls back to the default.
        String attributeValue = getNodeAttribute(node, attributeName);
        return((attributeValue != null) ? attributeValue : defaultValue);
    }

    /**
     * @brief {@brief Extract node Attribute, null value if not defined}
     * @param node : Node where to extract Attribute
     * @param attributeName : Attribute name
     * @return String
     */
    protected String getNodeAttribute(Node node,
                                        String attributeName)
    {
        String attributeValue = null;

        if(node != null){
            if(attributeName != null){
                if(node.hasAttributes()){
                    // In DOM only element nodes report attributes, so the cast is reached only for
                    // elements.
                    Element element = (Element) node;
                    // Element.getAttribute returns "" for an absent attribute, so hasAttribute is
                    // checked first to keep absent (null) apart from empty ("").
                    if(element.hasAttribute(attributeName)){
                        attributeValue = element.getAttribute(attributeName);
                    }
                }
            }
        }
        
        return(attributeValue);
    }
}
