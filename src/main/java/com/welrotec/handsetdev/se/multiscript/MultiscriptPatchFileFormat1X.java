/*
 * Turns a parsed DOM document in the 1.x multiscript patch format into an IMultiscriptPatch.
 * extractScript is the entry point. It requires exactly one MultiScript element and one
 * CustomerSignature element under the root, creates and initialises the patch, then fills in the
 * script part before the signature part. The script part runs in two passes. GTOScriptManifest
 * entries inside Metadata first define each script's name, version, description and origin.
 * GTOScript elements are then matched to those entries by name and get their base64 content
 * decoded. The logger field is set on each extractScript call. The system-call component must be
 * injected beforehand, or content decoding fails.
 */
package com.welrotec.handsetdev.se.multiscript;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Both fields hold state between calls: the logger is replaced on every extractScript call, and
 * logMessage always writes to the logger from the latest call.
 */
public class MultiscriptPatchFileFormat1X extends AbstractMultiscriptPatchXmlFileFormat
{
	/**
	 * Stays null until extractScript runs, and logMessage silently drops messages while it is
	 * null.
	 */
	private IMultiscriptLogger				_multiscriptLogger					= null;
	/**
	 * Must be set through setMultiscriptPatchSystemCall before extractScript reaches any GTOScript
	 * content; otherwise extractScriptContent throws a format exception.
	 */
	private IMultiscriptPatchSystemCall		_multiscriptPatchSystemCall			= null;	// needed to use Base64 decoding service

	public void setMultiscriptPatchSystemCall (IMultiscriptPatchSystemCall multiscriptPatchSystemCall)
	{
		_multiscriptPatchSystemCall = multiscriptPatchSystemCall;
	}

	/**
	 * Any validation failure throws, so a caller never receives a partly filled patch; the file
	 * format and version are passed straight to the patch's init.
	 */
	public IMultiscriptPatch extractScript (IMultiscriptLogger multiscriptLogger, Document document, MultiscriptPatchFileFormat multiscriptPatchFileFormat, String multiscriptPatchFileVersion) throws MultiscriptPatchException
	{
		_multiscriptLogger = multiscriptLogger;
		logMessage(4, "Parsing XML patch ..."); 

		// get root element
		Element xmlRootElement = document.getDocumentElement();
		logMessage(4, "XML root element:" + xmlRootElement.getNodeName());
		// Only direct children of the root are searched, so MultiScript or CustomerSignature
		// elements nested deeper are ignored.
		NodeList xmlRootChildNodes = xmlRootElement.getChildNodes();	// returns all child nodes of the root element
		List<Node> multiScriptNodes = getNodesOnNodeList(xmlRootChildNodes, "MultiScript");
		List<Node> customerSignatureNodes = getNodesOnNodeList(xmlRootChildNodes, "CustomerSignature");
		logMessage(4, "count <MultiScript> node = " + (multiScriptNodes != null ? multiScriptNodes.size() : "N/A"));
		logMessage(4, "count <CustomerSignature> node = " + (customerSignatureNodes != null ? customerSignatureNodes.size() : "N/A"));
		// Both uniqueness checks run before any patch object is created, so a document with two
		// MultiScript elements fails with nothing built.
		if (multiScriptNodes == null || multiScriptNodes.size() < 1)
		{
			throw new MultiscriptPatchFileFormatException("<MultiScript> node not defined !");
		}
		if (multiScriptNodes.size() > 1)
		{
			throw new MultiscriptPatchFileFormatException("<MultiScript> node must be unique !");
		}
		if (customerSignatureNodes == null || customerSignatureNodes.size() < 1)
		{
			throw new MultiscriptPatchFileFormatException("<CustomerSignature> node not defined !");
		}
		if (customerSignatureNodes.size() > 1)
		{
			throw new MultiscriptPatchFileFormatException("<CustomerSignature> node must be unique !");
			
		}
		logMessage(4, "Creating MultiscriptPach object ...");
		IMultiscriptPatch multiscriptPatch = new MultiscriptPatch(_multiscriptLogger);
		multiscriptPatch.init(multiscriptPatchFileFormat, multiscriptPatchFileVersion);
		// The script part is parsed first, so a script error is reported even when the
		// CustomerSignature element is also faulty.
		updateMultiscriptPart(multiscriptPatch, multiScriptNodes.get(0));
		updateCustomerSignaturePart(multiscriptPatch, customerSignatureNodes.get(0));
		return multiscriptPatch;
	}

	/**
	 * The dictionary built from the manifests first rejects duplicate names, then acts as a
	 * pending set that each matched GTOScript removes its entry from.
	 */
	private void updateMultiscriptPart (IMultiscriptPatch multiscriptPatch, Node multiscriptNode) throws MultiscriptPatchException
	{
		logMessage(4, "updateMultiscriptPart() ...");

		// CHECK
		if (multiscriptNode.getNodeType() != Node.ELEMENT_NODE || multiscriptNode.getNodeName().equals("MultiScript") == false)
		{
			throw new MultiscriptPatchFileFormatException("Incorrect <MultiScript> Node !");
		}
		
		// The description is validated before Metadata, so a missing Description aborts parsing
		// before any script is read.
		String description = extractDescription(multiscriptNode);
		multiscriptPatch.setDescription(description);
		
		List<Node> metadataNodes = getNodesOnNodeList(multiscriptNode.getChildNodes(), "Metadata");
		if (metadataNodes == null || metadataNodes.size() == 0)
		{
			throw new MultiscriptPatchFileFormatException("<Metadata> is not defined !");
		}
		else if (metadataNodes.size() > 1)
		{
			throw new MultiscriptPatchFileFormatException("<Metadata> must be uniqued !");
		}
		// Update script versions
		logMessage(4, "Parsing <Metadata> ...................");
		// Only GTOScriptManifest children of the single Metadata element count, and at least one
		// is required.
		List<Node> metadataGTOScriptManifestNodes = getNodesOnNodeList(metadataNodes.get(0).getChildNodes(), "GTOScriptManifest");
		if (metadataGTOScriptManifestNodes == null || metadataGTOScriptManifestNodes.size() == 0)
		{
			throw new MultiscriptPatchFileFormatException("No <Metadata><GTOScriptManifest> defined !");
		}
		// Keyed by gtoScriptName; the values are fully built scripts that still lack content until
		// their GTOScript is found.
		Map<String, IMultiscriptPatchScript> multiscriptPatchScriptDictionary = new HashMap<String, IMultiscriptPatchScript>();	// contains all scripts of the patch
		for (Node metadataGTOScriptManifestNode : metadataGTOScriptManifestNodes)
		{
			String gtoScriptName = getNodeAttribute(metadataGTOScriptManifestNode, "gtoScriptName");
			String gtoScriptVersion = getNodeAttribute(metadataGTOScriptManifestNode, "gtoScriptVersion");
			if (gtoScriptName == null)
			{
				throw new MultiscriptPatchFileFormatException("attribute 'gtoScriptName' not present inside <Metadata><GTOScriptManifest> !");
			}
			if (gtoScriptVersion == null)
			{
				throw new MultiscriptPatchFileFormatException("attribute 'gtoScriptVersion' not present inside <Metadata><GTOScriptManifest> !");
			}
			// Both children are mandatory; either extractor throws when its element is absent,
			// repeated or blank after trimming.
			String gtoScriptDescription = extractScriptManifestDescription(metadataGTOScriptManifestNode);
			String gtoScriptSEVersionOrigin = extractScriptManifestSEVersionOrigin(metadataGTOScriptManifestNode);

			// Creating script
			IMultiscriptPatchScript multiscriptPatchScript = new MultiscriptPatchScript();
			multiscriptPatchScript.initScript(gtoScriptName);
			// Adding script metadata to multiscript patch object
			IMultiscriptPatchScriptMetadata multiscriptPatchScriptMetadata = new MultiscriptPatchScriptMetadata();
			multiscriptPatchScriptMetadata.setScriptVersion(gtoScriptVersion);
			multiscriptPatchScriptMetadata.setScriptDescription(gtoScriptDescription);
			IMultiscriptPatchSEOrigin patchSEOrigin = new MultiscriptPatchSEOrigin();
			patchSEOrigin.setPatchVersion(gtoScriptSEVersionOrigin);
			multiscriptPatchScriptMetadata.setSEOrigin(patchSEOrigin);
			multiscriptPatchScript.setScriptMetadata(multiscriptPatchScriptMetadata);
			// Adding script to dictionary
			if (multiscriptPatchScriptDictionary.containsKey(gtoScriptName) ==  true)
			{
				throw new MultiscriptPatchException("Script '" + gtoScriptName + "' found more than one time on <Metadata> part");
			}
			logMessage(4, "Adding script '" + gtoScriptName + "' ...");
			multiscriptPatchScriptDictionary.put(gtoScriptName, multiscriptPatchScript);
		}
		logMessage(4, "count of script described on <Metadata> = " + multiscriptPatchScriptDictionary.size());
		// Loading patch content of script
		logMessage(4, "Parsing <GTOScript> ...................");
		// GTOScript elements are read from the MultiScript element's direct children, as siblings
		// of Metadata.
		List<Node> gtoScriptNodes = getNodesOnNodeList(multiscriptNode.getChildNodes(), "GTOScript");
		if (gtoScriptNodes == null || gtoScriptNodes.size() == 0)
		{
			throw new MultiscriptPatchFileFormatException("No <Metadata><GTOScript> defined !");
		}
		logMessage(4, "count <Metadata><GTOScript> = " + gtoScriptNodes.size());
		// Example: manifests A, B, C with only two GTOScript elements gives 3 != 2, which throws
		// before any content is decoded.
		if (gtoScriptNodes.size() != multiscriptPatchScriptDictionary.size())
		{
			throw new MultiscriptPatchFileFormatException("count of script inside <Metadata><GTOScriptManifest> and <Metadata><GTOScript> is not equal !");
		}
		for (Node gtoScriptNode : gtoScriptNodes)
		{
			logMessage(4, "extracting data from <GTOScript> ...");
			// Checking attributes <GTOScript>
			String scriptName = getNodeAttribute(gtoScriptNode, "name");
			if (scriptName == null)
			{
				throw new MultiscriptPatchFileFormatException("attribute 'name' not present inside <GTOScript> !");
			}
			// Each matched name is removed below, so a repeated GTOScript name fails here.
			// Example: manifests A, B, C with GTOScript A, A, B passes the count check (3 == 3),
			// but the second A is no longer in the dictionary.
			if (multiscriptPatchScriptDictionary.containsKey(scriptName) == false)
			{
				throw new MultiscriptPatchFileFormatException("Script '" + scriptName + "' present inside <GTOScript> not present on <Metadata> !");
			}
			// Adding script to multiscript patch object
			logMessage(4, "Updating '" + scriptName + "' ...");
			IMultiscriptPatchScript currentScript = multiscriptPatchScriptDictionary.get(scriptName);
			String scriptUpdateType = getNodeAttribute(gtoScriptNode, "updateType");
			if (scriptUpdateType == null)
			{
				throw new MultiscriptPatchFileFormatException("attribute 'updateType' not present inside <GTOScript> !");
			}
			// Compared after trimming and lowercasing, so " PATCH " is accepted and anything else
			// is rejected.
			if (scriptUpdateType.toLowerCase().trim().compareTo("patch") != 0)
			{
				throw new MultiscriptPatchFileFormatException("Only 'updateType'='patch' is supported !");
			}
			String scriptCompression = getNodeAttribute(gtoScriptNode, "compression");
			if (scriptCompression == null)
			{
				throw new MultiscriptPatchFileFormatException("attribute 'compression' not present inside <GTOScript> !");
			}
			// A value other than true, yes, false or no (in any case) throws.
			boolean isScriptCompressed = convertStringToBoolean(scriptCompression);
			byte[] scriptContent = extractScriptContent(gtoScriptNode);
			// Content is always stored with ScriptType.PATCH, since only the patch update type
			// gets past the check above.
			currentScript.setScriptContent(ScriptType.PATCH, isScriptCompressed, scriptContent);
			multiscriptPatchScriptDictionary.remove(scriptName);
			// Scripts are added in GTOScript document order, not manifest order.
			multiscriptPatch.addScript(currentScript);
		}
		if (multiscriptPatchScriptDictionary.size() > 0)
		{
			throw new MultiscriptPatchFileFormatException("One or more script present inside <GTOScript> not present on <Metadata> !");
		}
	}

	/**
	 * Requires exactly one Description child with non-blank text.
	 */
	private String extractDescription (Node multiscriptNode) throws MultiscriptPatchException
	{
		logMessage(4, "Extracting <Description> ...");
		
		List<Node> descriptionNodes = getNodesOnNodeList(multiscriptNode.getChildNodes(), "Description");
		if (descriptionNodes == null || descriptionNodes.size() == 0)
		{
			throw new MultiscriptPatchFileFormatException("<Description> is not defined !");
		}
		else if (descriptionNodes.size() > 1)
		{
			throw new MultiscriptPatchFileFormatException("<Description> must be uniqued !");
		}
		// getTextContent joins the text of all descendants, and trimming makes a whitespace-only
		// description count as empty.
		String description = descriptionNodes.get(0).getTextContent().trim();
		if (description == null)
		{
			throw new MultiscriptPatchFileFormatException("<Description> is not defined !");			
		}
		// NOTE: if <Description/> is empty, length() == 0
		else if (description.length() == 0)
		{
			throw new MultiscriptPatchFileFormatException("<Description> is empty !");
		}
		logMessage(4, "<Description> --> " + description);
		return description;
	}

	/**
	 * Applies the same rules as extractDescription to a manifest element; only the log and error
	 * messages differ.
	 */
	private String extractScriptManifestDescription (Node metadataGTOScriptManifestNode) throws MultiscriptPatchException
	{
		logMessage(4, "Extracting <Metadata><GTOScriptManifest><Description> ...");

		List<Node> descriptionNodes = getNodesOnNodeList(metadataGTOScriptManifestNode.getChildNodes(), "Description");
		if (descriptionNodes == null || descriptionNodes.size() == 0)
		{
			throw new MultiscriptPatchFileFormatException("<Metadata><GTOScriptManifest><Description> is not defined !");
		}
		else if (descriptionNodes.size() > 1)
		{
			throw new MultiscriptPatchFileFormatException("<Metadata><GTOScriptManifest><Description> must be uniqued !");
		}
		String description = descriptionNodes.get(0).getTextContent().trim();
		if (description == null)
		{
			throw new MultiscriptPatchFileFormatException("<Metadata><GTOScriptManifest><Description> is not defined !");			
		}
		// NOTE: if <Description/> is empty, length() == 0
		else if (description.length() == 0)
		{
			throw new MultiscriptPatchFileFormatException("<Metadata><GTOScriptManifest><Description> is empty !");
		}
		logMessage(4, "<Description> --> " + description);
		return description;
	}

	/**
	 * The trimmed text becomes the patch version of the script's SE origin object.
	 */
	private String extractScriptManifestSEVersionOrigin (Node metadataGTOScriptManifestNode) throws MultiscriptPatchException
	{
		logMessage(4, "Extracting <Metadata><GTOScriptManifest><SEVersionOrigin> ...");

		List<Node> sEVersionOriginNodes = getNodesOnNodeList(metadataGTOScriptManifestNode.getChildNodes(), "SEVersionOrigin");
		if (sEVersionOriginNodes == null || sEVersionOriginNodes.size() == 0)
		{
			throw new MultiscriptPatchFileFormatException("<Metadata><GTOScriptManifest><SEVersionOrigin> is not defined !");
		}
		else if (sEVersionOriginNodes.size() > 1)
		{
			throw new MultiscriptPatchFileFormatException("<Metadata><GTOScriptManifest><SEVersionOrigin> must be uniqued !");
		}
		String seVersionOrigin = sEVersionOriginNodes.get(0).getTextContent().trim();
		if (seVersionOrigin == null)
		{
			throw new MultiscriptPatchFileFormatException("<Metadata><GTOScriptManifest><SEVersionOrigin> is not defined !");			
		}
		// NOTE: if <SEVersionOrigin/> is empty, length() == 0
		else if (seVersionOrigin.length() == 0)
		{
			throw new MultiscriptPatchFileFormatException("<Metadata><GTOScriptManifest><SEVersionOrigin> is empty !");
		}
		logMessage(4, "<SEVersionOrigin> --> " + seVersionOrigin);
		return seVersionOrigin;
	}

	private byte[] extractScriptContent(Node gtoScriptNode)  throws MultiscriptPatchException
	{
		byte[] scriptContent = null;
		logMessage(4, "Extracting script content from <GTOScript> ...");

		// The whole trimmed text of the GTOScript element is treated as the base64 payload; only
		// leading and trailing whitespace is removed here.
		String scriptContentAsString = gtoScriptNode.getTextContent().trim();
		if (scriptContentAsString == null || scriptContentAsString.length() == 0)
		{
			throw new MultiscriptPatchFileFormatException("<GTOScript> does not contains script data !");
		}
		// The empty-content check runs first, so a missing payload is reported even when no
		// decoder is configured.
		if (_multiscriptPatchSystemCall == null)
		{
			throw new MultiscriptPatchFileFormatException("MultiscriptPatchSystemCall component not configured !");
		}
		// The full encoded payload is written to the log at priority 4.
		logMessage(4, "Script content (base64): '" + scriptContentAsString + "'");
		// Errors raised while decoding are not caught here and propagate to the caller of
		// extractScript.
		scriptContent = _multiscriptPatchSystemCall.base64Decode(scriptContentAsString);

		return scriptContent;
	}

	/**
	 * The element's name and type are checked, then only its algo attribute is read.
	 */
	private void updateCustomerSignaturePart (IMultiscriptPatch multiscriptPatch, Node customerSignatureNode) throws MultiscriptPatchException
	{
		logMessage(4, "updateCustomerSignaturePart() ...");
		if (customerSignatureNode.getNodeType() != Node.ELEMENT_NODE || customerSignatureNode.getNodeName().equals("CustomerSignature") == false)
		{
			throw new MultiscriptPatchFileFormatException("Incorrect <CustomerSignature> Node !");			
		}
		// Uses the three-argument getNodeAttribute with null as the last argument; a null result
		// is rejected below.
		String algoAttribute = getNodeAttribute(customerSignatureNode, "algo", null);
		if (algoAttribute == null)
		{
			throw new MultiscriptPatchFileFormatException("'algo' attribute not present on <CustomerSignature> Node !");
		}
		String signatureContent = "";
		IMultiscriptPatchCustomerSignature multiscriptPatchCustomerSignature = new MultiscriptPatchCustomerSignature();
		multiscriptPatchCustomerSignature.setSignature(algoAttribute, signatureContent);
		multiscriptPatch.setCustomerSignature(multiscriptPatchCustomerSignature);
	}

	/**
	 * Trims and lowercases the value first. Example: "Yes " becomes "yes" and gives true, while
	 * "1" falls to the default branch and throws.
	 */
	private boolean convertStringToBoolean (String value) throws MultiscriptPatchException
	{
		boolean bValue = false;
		String normalizedValue = value.trim().toLowerCase();
		switch (normalizedValue)
		{
			case "true":
			case "yes":
				bValue = true;
				break;
			case "false":
			case "no":
				bValue = false;
				break;
			default:
				throw new MultiscriptPatchException("Value '" + value + "' is not compliant with boolean type");
		}
		return bValue;
	}

	/*--------------------------------------------------------------------------*/
	/*-- LOG{                                                                  */
	/*--------------------------------------------------------------------------*/
	private void logMessage (int priority, String msg)
	{
		// The logger is optional, so all logging is skipped until extractScript supplies one.
		if (_multiscriptLogger != null)
		{
			_multiscriptLogger.write(priority, msg);
		}
	}
	/*--------------------------------------------------------------------------*/
	/*--}                                                                      */
	/*--------------------------------------------------------------------------*/
}
