/*
 * Turns a parsed DOM document into an IMultiscriptPatch, following the 1.2 layout. extractScript
 * checks that the root holds exactly one <MultiScript> and at most one <CustomerSignature>, then
 * passes each one to its own update method. updateMultiscriptPart first builds one script object
 * per <Metadata><GTOScriptManifest>, stored in a map keyed by name. It then matches each
 * <GTOScript> to that map by its 'name' attribute, attaches the base64-decoded content and moves
 * the script into the patch. The logger field is replaced on every extractScript call. The
 * system-call field must be set beforehand through setMultiscriptPatchSystemCall, because decoding
 * script content fails without it.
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
 * MultscriptPatch is related to data format about Multiscript patch
 * For almost all data structure, several version of MultiscriptPatch XML file format can be defined by the current parser.
 * MultiscriptPatchFileFormat1_2 define data parser for MultiscriptPatchFileFormat version 1 subversion 2
 */
public class MultiscriptPatchFileFormat1_2 extends AbstractMultiscriptPatchXmlFileFormat {
	
	/**
	 * Null until extractScript stores its logger argument; logMessage checks for null, so a null
	 * logger just turns logging off.
	 */
	private IMultiscriptLogger _multiscriptLogger = null;
	/**
	 * Read only by extractScriptContent, which throws a format exception while this is still null,
	 * so it must be set before extractScript reaches any <GTOScript>.
	 */
	private IMultiscriptPatchSystemCall _multiscriptPatchSystemCall = null;
	
	
	///////////////////////////////
	// 		Constructor
	///////////////////////////////
	
	/**
	 * Public constructor
	 */
	public MultiscriptPatchFileFormat1_2() {
		super();
	}
	
	
	/**
	 * Configure system call
	 */
	public void setMultiscriptPatchSystemCall(IMultiscriptPatchSystemCall multiscriptPatchSystemCall) {
		// Stored without a null check; passing null here makes the next script decode fail with
		// the 'not configured' error.
		_multiscriptPatchSystemCall = multiscriptPatchSystemCall;
	}
	
	
	/////////////////////////////////////
	//  Implement IMultiscriptPatchFileFormat 
	/////////////////////////////////////
	
	/**
	 * Extract patch data (script list (name, content.), customer data, target data, etc.) from Multiscript XML patch file
	 * @param multiscriptLogger : a log component
	 * @param document : Multiscript patch patch file as DOM XML document object
	 * @param multiscriptPatchFileFormat : format to use the parser
	 * @param multiscriptPatchFileVersion : version string
	 * @return script list
	 * @throws MultiscriptPatchException
	 */
	public IMultiscriptPatch extractScript (	IMultiscriptLogger multiscriptLogger, 
												Document document, 
												MultiscriptPatchFileFormat multiscriptPatchFileFormat, 
												String multiscriptPatchFileVersion)	throws MultiscriptPatchException {
		// The logger is kept in a field rather than passed along, so every private helper called
		// below logs through it; a later call with another logger replaces it.
		_multiscriptLogger = multiscriptLogger;
		logMessage(4, "Parsing XML patch ...");
		Element xmlRootElement = document.getDocumentElement();
		logMessage(4, "XML root element:" + xmlRootElement.getNodeName());
		// Both lookups below search this same child list of the root element.
		NodeList xmlRootNode = xmlRootElement.getChildNodes();
		List<Node> multiScriptNodes = getNodesOnNodeList(xmlRootNode, "MultiScript");
		List<Node> customerSignatureNodes = getNodesOnNodeList(xmlRootNode, "CustomerSignature");
		logMessage(4, "count <MultiScript> node = " + ((multiScriptNodes!=null)?multiScriptNodes.size():"N/A"));
		logMessage(4, "count <CustomerSignature> node = " + ((customerSignatureNodes!=null)?customerSignatureNodes.size():"N/A"));
		// Exactly one <MultiScript> is required: zero gives 'not defined', two or more give 'must
		// be unique'.
		if ((multiScriptNodes==null) || (multiScriptNodes.size()<1)) {
			throw new MultiscriptPatchFileFormatException("<MultiScript> node not defined !");
		}
		if (multiScriptNodes.size()>1) {
			throw new MultiscriptPatchFileFormatException("<MultiScript> node must be unique !");
		}
		// <CustomerSignature> is optional: zero only logs, one is parsed further down, two or more
		// abort.
		if (customerSignatureNodes.size()<1) {
			logMessage(4, "<CustomerSignature> node not defined");
		}
		if (customerSignatureNodes.size()>1) {
			throw new MultiscriptPatchFileFormatException("<CustomerSignature> node must be unique !");
		}
		logMessage(4, "Creating MultiscriptPach object ...");
		
		// Create Multiscript object and init it
		IMultiscriptPatch multiscriptPach = new MultiscriptPatch(_multiscriptLogger);
		// The patch gets the caller's format and version before any description, script or
		// signature is added to it.
		multiscriptPach.init(multiscriptPatchFileFormat, multiscriptPatchFileVersion);
		updateMultiscriptPart(multiscriptPach, multiScriptNodes.get(0));
		// Without a <CustomerSignature> node, no signature is set on the patch at all.
		if (customerSignatureNodes.size()==1) {
			updateCustomerSignaturePart(multiscriptPach, customerSignatureNodes.get(0));
		}

		return multiscriptPach;
	}
	
	
	/////////////////////////////////////
	//  Private methods
	/////////////////////////////////////
	
	/**
	 * Init "MultiScript" part of MultiscriptPatch object (Multiscript script extraction)
	 * @param multiscriptPatch : object to be initialized (partially)
	 * @param multiscriptNode : the multiscript XML node
	 * @throws MultiscriptPatchException
	 */
	private void updateMultiscriptPart(IMultiscriptPatch multiscriptPatch, Node multiscriptNode) throws MultiscriptPatchException {
		
		logMessage(4, "updateMultiscriptPart() ...");
		// Rejects any node that is not an element named <MultiScript> before its children are
		// read.
		if ((multiscriptNode.getNodeType() != Element.ELEMENT_NODE) || (!multiscriptNode.getNodeName().equals("MultiScript"))) {
			throw new MultiscriptPatchFileFormatException("Incorrect <MultiScript> Node !");
		}

		// multiscriptNode is a <MultiScript> node ==> extract data (GTOScript list, Manifest, etc.)
		// --> Description
		String description = extractDescription(multiscriptNode);
		// The top-level description is mandatory and non-blank; extractDescription throws
		// otherwise, so nothing past this point runs without one.
		multiscriptPatch.setDescription(description);
		
		// --> Metadata
		List<Node> MetadataNodes = getNodesOnNodeList(multiscriptNode.getChildNodes(), "Metadata");
		// Exactly one <Metadata> child of <MultiScript> is accepted; all manifests are read from
		// it.
		if ((MetadataNodes == null) || (MetadataNodes.size() == 0)) {
			throw new MultiscriptPatchFileFormatException("<Metadata> is not defined !");
		}
		if (MetadataNodes.size() > 1) {
			throw new MultiscriptPatchFileFormatException("<Metadata> must be uniqued !");
		}
		logMessage(4, "Parsing <Metadata> ...................");
		
		// --> Metadata -> GTOScriptManifest
		List<Node> metadataGTOScriptManifestNodes = getNodesOnNodeList(MetadataNodes.get(0).getChildNodes(), "GTOScriptManifest");
		// At least one manifest is required, and each one becomes a script entry in the map below.
		if ((metadataGTOScriptManifestNodes == null) || (metadataGTOScriptManifestNodes.size() == 0)) {
			throw new MultiscriptPatchFileFormatException("No <Metadata><GTOScriptManifest> defined !");
		}
		// Maps script name to the script built from its manifest; it holds scripts still waiting
		// for content and is drained as each <GTOScript> is matched.
		Map<String, IMultiscriptPatchScript> MultiscriptPatchScriptDictionary = new HashMap<String, IMultiscriptPatchScript>();
		for (Node metadataGTOScriptManifestNode : metadataGTOScriptManifestNodes) {
			
			// Extract data (name, version, description, ...) from Manifest
			String gtoScriptName = getNodeAttribute(metadataGTOScriptManifestNode, "gtoScriptName");
			String gtoScriptVersion =  getNodeAttribute(metadataGTOScriptManifestNode, "gtoScriptVersion");
			// Name and version are both mandatory; the name is also the key that <GTOScript> nodes
			// must match later.
			if (gtoScriptName== null) {
				throw new MultiscriptPatchFileFormatException("attribute 'gtoScriptName' not present inside <Metadata><GTOScriptManifest> !");
			}
			if (gtoScriptVersion== null) {
				throw new MultiscriptPatchFileFormatException("attribute 'gtoScriptVersion' not present inside <Metadata><GTOScriptManifest> !");
			}
			// Description, memory and reset sections are optional and may come back null, while
			// <SEOrigin> is mandatory and its helper throws when it is absent.
			String gtoScriptDescription = extractScriptManifestDescription(metadataGTOScriptManifestNode);
			IMultiscriptPatchSEOrigin gtoScriptSEOrigin = extractScriptManifestSEOrigin(metadataGTOScriptManifestNode);
			IPatchScriptMemoryConstraint patchScriptMemoryConstraint = extractScriptMemoryConstraint(metadataGTOScriptManifestNode);
			IPatchScriptSEResetConstraint patchScriptSEResetConstraint = extractScriptSEResetConstraint(metadataGTOScriptManifestNode);
			
			// Create IMultiscriptPatchScript with available script data (related to what is defined in Metadata tag)
			IMultiscriptPatchScript multiscriptPatchScript = new MultiscriptPatchScript();
			multiscriptPatchScript.initScript(gtoScriptName);
			IMultiscriptPatchScriptMetadata multiscriptPatchScriptMetadata = new MultiscriptPatchScriptMetadata();
			multiscriptPatchScriptMetadata.setScriptVersion(gtoScriptVersion);
			multiscriptPatchScriptMetadata.setScriptDescription(gtoScriptDescription);
			multiscriptPatchScriptMetadata.setSEOrigin(gtoScriptSEOrigin);
			// Null constraints are skipped, so for a script without <Memory> or <SEReset> those
			// metadata setters are never called.
			if (patchScriptMemoryConstraint != null) {
				multiscriptPatchScriptMetadata.setMemoryConstraint(patchScriptMemoryConstraint);
			}
			if (patchScriptSEResetConstraint != null) {
				multiscriptPatchScriptMetadata.setSEResetConstraint(patchScriptSEResetConstraint);
			}
			multiscriptPatchScript.setScriptMetadata(multiscriptPatchScriptMetadata);
			
			// Store IMultiscriptPatchScript on dictionary
			if (MultiscriptPatchScriptDictionary.containsKey(gtoScriptName)) {
				// A repeated gtoScriptName aborts here, after the second script object was built
				// but before it could replace the first one in the map.
				throw new MultiscriptPatchException("Script '" + gtoScriptName + "' found more than one time on <Metadata> part");
			}
			// Add it
			logMessage(4, "Adding script '" + gtoScriptName + "' ...");
			MultiscriptPatchScriptDictionary.put(gtoScriptName, multiscriptPatchScript);
		}
		logMessage(4, "count of script described on <Metadata> = " + MultiscriptPatchScriptDictionary.size());
		
		// --> Manifest : Check if script is refer on GTOScript tag ?
		logMessage(4, "Parsing <GTOScript> ...................");
		// <GTOScript> nodes are looked up among the children of <MultiScript>, alongside
		// <Metadata>.
		List<Node> GTOScriptNodes = getNodesOnNodeList(multiscriptNode.getChildNodes(), "GTOScript");
		if ((GTOScriptNodes == null) || (GTOScriptNodes.size() == 0)) {
			throw new MultiscriptPatchFileFormatException("No <Metadata><GTOScript> defined !");
		}
		logMessage(4, "count <Metadata><GTOScript> = " + GTOScriptNodes.size());
		// Counts must agree before any content is read. For example, three manifests and two
		// <GTOScript> nodes fail here (3 != 2), and no script is added to the patch.
		if (GTOScriptNodes.size() != MultiscriptPatchScriptDictionary.size()) {
			throw new MultiscriptPatchFileFormatException("count of script inside <Metadata><GTOScriptManifest> and <Metadata><GTOScript> is not equal !");
		}
		for (Node GTOScriptNode : GTOScriptNodes) {
			logMessage(4, "extracting data from <GTOScript> ...");
			String scriptName = getNodeAttribute(GTOScriptNode, "name");
			if (scriptName == null) {
				throw new MultiscriptPatchFileFormatException("attribute 'name' not present inside <GTOScript> !");
			}
			// Each <GTOScript> must name a manifest still in the map; since matched entries are
			// removed below, a second <GTOScript> with the same name also fails here.
			if (!MultiscriptPatchScriptDictionary.containsKey(scriptName)) {
				throw new MultiscriptPatchFileFormatException("Script '" + scriptName + "' present inside <GTOScript> not present on <Metadata> !");
				
			}
			logMessage(4, "Updating '" + scriptName + "' ...");
			IMultiscriptPatchScript currentScript = MultiscriptPatchScriptDictionary.get(scriptName);
			String scriptUpdateType = getNodeAttribute(GTOScriptNode, "updateType");
			if (scriptUpdateType == null) {
				throw new MultiscriptPatchFileFormatException("attribute 'updateType' not present inside <GTOScript> !");
			}
			// The value is lower-cased and trimmed before comparing, so ' PATCH ' passes while any
			// other value, such as 'full', is rejected.
			if (scriptUpdateType.toLowerCase().trim().compareTo("patch") != 0) {
				throw new MultiscriptPatchFileFormatException("Only 'updateType'='patch' is supported !");
			}
			String scriptCompression = getNodeAttribute(GTOScriptNode, "compression");
			if (scriptCompression == null) {
				throw new MultiscriptPatchFileFormatException("attribute 'compression' not present inside <GTOScript> !");
			}
			// compression must read yes, no, true or false in any case; any other text throws from
			// convertStringToBoolean.
			boolean isScriptCompressed = convertStringToBoolean(scriptCompression);
			byte[] scriptContent = extractScriptContent(GTOScriptNode);
			// Content is always stored as ScriptType.PATCH, in line with the only updateType
			// accepted above.
			currentScript.setScriptContent(ScriptType.PATCH, isScriptCompressed, scriptContent);
			
			// Remove script from dictionary
			MultiscriptPatchScriptDictionary.remove(scriptName);
			
			// add IMultiscriptPatchScript on global object
			multiscriptPatch.addScript(currentScript);
		}
			
		// If at this point there is still script on MultiscriptPatchScriptDictionary, there are script described on <Metadata> without matching <GTOScript> node !
		if (MultiscriptPatchScriptDictionary.size()>0) {
			throw new MultiscriptPatchFileFormatException("One or more script present inside <GTOScript> not present on <Metadata> !");
		}
	}
	

	/**
	 * Extract Description data from <MultiScript> Node
	 * @param multiscriptNode
	 * @return Description data
	 * @throws MultiscriptPatchException 
	 */
	private String extractDescription(Node multiscriptNode) throws MultiscriptPatchException {
		// Get Description node
		String description = null;
		logMessage(4, "Extracting <Description> ...");
		List<Node> descriptionNodes = getNodesOnNodeList(multiscriptNode.getChildNodes(), "Description");
		// Exactly one <Description> child of <MultiScript> is required.
		if ((descriptionNodes == null) || (descriptionNodes.size() == 0)) {
			throw new MultiscriptPatchFileFormatException("<Description> is not defined !");
		}
		if (descriptionNodes.size() > 1) {
			throw new MultiscriptPatchFileFormatException("<Description> must be uniqued !");
		}
		// Surrounding whitespace is trimmed first, so a description made only of spaces counts as
		// empty and is rejected below.
		description = descriptionNodes.get(0).getTextContent().trim();
		if (description == null) {
			throw new MultiscriptPatchFileFormatException("<Description> is not defined !");
		}
		if (description.length() == 0) {
			throw new MultiscriptPatchFileFormatException("<Description> is empty !");
		}
		logMessage(4, "<Description> --> " + description);
		return description;
	}


	/**
	 * Extract Description data from <MultiScript><Metadata><GTOScriptManifest> Node
	 * @param metadataGTOScriptManifestNode
	 * @return Description data
	 * @throws MultiscriptPatchException 
	 */
	private String extractScriptManifestDescription(Node metadataGTOScriptManifestNode) throws MultiscriptPatchException {
		// Get Description node (optional)
		String description = null;
		logMessage(4, "Extracting <Metadata><GTOScriptManifest><Description> ...");
		List<Node> descriptionNodes = getNodesOnNodeList(metadataGTOScriptManifestNode.getChildNodes(), "Description");
		// Unlike the top-level description, this one is optional: a missing node returns null, and
		// a blank node returns an empty string rather than failing.
		if ((descriptionNodes == null) || (descriptionNodes.size() == 0)) {
			logMessage(4, "<Description> --> N/A");
			return null;
		}
		if (descriptionNodes.size() > 1) {
			throw new MultiscriptPatchFileFormatException("<Metadata><GTOScriptManifest><Description> must be uniqued !");
		}
		description = descriptionNodes.get(0).getTextContent().trim();
		logMessage(4, "<Description> --> " + description);
		return description;
	}


	/**
	 * Extract SEOrigin data (platformId_FE, patchVersion_FD, etc.) from <MultiScript><Metadata><GTOScriptManifest> Node
	 * @param metadataGTOScriptManifestNode
	 * @return SEOrigin data
	 * @throws MultiscriptPatchException 
	 */
	private IMultiscriptPatchSEOrigin extractScriptManifestSEOrigin(Node metadataGTOScriptManifestNode) throws MultiscriptPatchException {
		// Get SEOriginNode (MANDATORY)
		logMessage(4, "Extracting <Metadata><GTOScriptManifest><SEOrigin> ...");
		List<Node> seOriginNodes = getNodesOnNodeList(metadataGTOScriptManifestNode.getChildNodes(), "SEOrigin");
		if ((seOriginNodes == null) || (seOriginNodes.size() == 0)) {
			throw new MultiscriptPatchFileFormatException("<Metadata><GTOScriptManifest><SEOrigin> is not defined !");
		}
		// Only a single <SEOrigin> is allowed per manifest; its attributes are all read from that
		// one node.
		if (seOriginNodes.size() > 1) {
			throw new MultiscriptPatchFileFormatException("<Metadata><GTOScriptManifest><SEOrigin> must be uniqued !");
		}
		String platformId_FE = getNodeAttribute(seOriginNodes.get(0), "platformId_FE", null);
		// A null result is treated as a missing attribute; platformId_FE and patchVersion_FD are
		// both required.
		if (platformId_FE == null) {
			throw new MultiscriptPatchFileFormatException("'platformId_FE' attribute not present on <SEOrigin> Node !");
		}
		String patchVersion_FD = getNodeAttribute(seOriginNodes.get(0), "patchVersion_FD", null);
		if (patchVersion_FD == null) {
			throw new MultiscriptPatchFileFormatException("'patchVersion_FD' attribute not present on <SEOrigin> Node !");
		}
		// customerId_FC is optional and may reach the origin object as null.
		String customerId_FC = getNodeAttribute(seOriginNodes.get(0), "customerId_FC", null);
		
		// Create IMultiscriptPatchSEOrigin with available script data
		IMultiscriptPatchSEOrigin multiscriptSEOrigin = new MultiscriptPatchSEOrigin();
		multiscriptSEOrigin.setPatchVersion(patchVersion_FD);
		multiscriptSEOrigin.setPlatformId(platformId_FE);
		multiscriptSEOrigin.setCustomerId(customerId_FC);
		return multiscriptSEOrigin;
	}
	
	
	/**
	 * Extract Memory constraint data (RAM, NVM memory) from <MultiScript><Metadata><GTOScriptManifest> Node
	 * @param metadataGTOScriptManifestNode
	 * @return Memory constraint data
	 * @throws MultiscriptPatchException 
	 */
	private IPatchScriptMemoryConstraint extractScriptMemoryConstraint(Node metadataGTOScriptManifestNode) throws MultiscriptPatchException {
		logMessage(4, "Extracting <Metadata><GTOScriptManifest><Memory> ...");
		IPatchScriptMemoryConstraint patchScriptMemoryConstraint = null;
		List<Node> memoryNodes = getNodesOnNodeList(metadataGTOScriptManifestNode.getChildNodes(), "Memory");
		// Only the first <Memory> child is read; any further ones are not checked.
		if ((memoryNodes != null) &&(memoryNodes.size()>0)) {
			logMessage(4, "Memory node is present => extracting data ...");
			String neededRAMMemory = getNodeAttribute(memoryNodes.get(0), "RAM", null);
			String neededNVMMemory = getNodeAttribute(memoryNodes.get(0), "NVM", null);
			// When <Memory> exists, RAM and NVM are required together; neither can be given alone.
			if (neededRAMMemory == null) {
				throw new MultiscriptPatchFileFormatException("'RAM' attribute not present on <Memory> Node !");
			}
			if (neededNVMMemory == null) {
				throw new MultiscriptPatchFileFormatException("'NVM' attribute not present on <Memory> Node !");
			}
			// Values are parsed as decimal ints, e.g. RAM="2048" gives 2048; text such as "2k" or
			// " 2048" makes Integer.valueOf throw the unchecked NumberFormatException rather than
			// a format exception.
			Integer neededRAMMemoryInteger = Integer.valueOf(neededRAMMemory);
			Integer neededNVMMemoryInteger = Integer.valueOf(neededNVMMemory);
			logMessage(4, "Memory RAM needed : " + neededRAMMemoryInteger + " bytes");
			logMessage(4, "Memory NVM needed : " + neededNVMMemoryInteger + " bytes");
			// Create IPatchScriptMemoryConstraint
			patchScriptMemoryConstraint = new PatchScriptMemoryConstraint();
			patchScriptMemoryConstraint.setNeededNVMMemory(neededNVMMemoryInteger);
			patchScriptMemoryConstraint.setNeededRAMMemory(neededRAMMemoryInteger);
		}
		else {
			logMessage(4, "Memory node not present");
		}
		return patchScriptMemoryConstraint;
	}
	
	
	/**
	 * Extract SE reset constraint data (reset before / after execution) from <MultiScript><Metadata><GTOScriptManifest> Node
	 * @param metadataGTOScriptManifestNode
	 * @return SE reset constraint data
	 * @throws MultiscriptPatchException 
	 */
	private IPatchScriptSEResetConstraint extractScriptSEResetConstraint(Node metadataGTOScriptManifestNode) throws MultiscriptPatchException {
		logMessage(4, "Extracting <Metadata><GTOScriptManifest><SEReset> ...");
		IPatchScriptSEResetConstraint patchScriptSEResetConstraint = null;
		List<Node> seResetNodes = getNodesOnNodeList(metadataGTOScriptManifestNode.getChildNodes(), "SEReset");
		// Only the first <SEReset> child is read; both attributes must then be present.
		if ((seResetNodes != null) && (seResetNodes.size()>0)) {
			logMessage(4, "SEReset node is present => extracting data ...");
			boolean resetBeforeExecution = false;
			boolean resetAfterExecution = false;
			String resetBeforeExecutionString = getNodeAttribute(seResetNodes.get(0), "beforeExecution", null);
			String resetAfterExecutionString = getNodeAttribute(seResetNodes.get(0), "afterExecution", null);
			if (resetBeforeExecutionString == null) {
				throw new MultiscriptPatchFileFormatException("'beforeExecution' attribute not present on <SEReset> Node !");
			}
			if (resetAfterExecutionString == null) {
				throw new MultiscriptPatchFileFormatException("'afterExecution' attribute not present on <SEReset> Node !");
			}
			// After trimming, only 'yes' in any case sets a flag; any other value, including
			// 'true', leaves it false without an error, unlike the compression attribute.
			if (resetBeforeExecutionString.trim().equalsIgnoreCase("yes")) {
				resetBeforeExecution = true;
			}
			if (resetAfterExecutionString.trim().equalsIgnoreCase("yes")) {
				resetAfterExecution = true;
			}
			// Create IPatchScriptSEResetConstraint
			patchScriptSEResetConstraint = new PatchScriptSEResetConstraint();
			patchScriptSEResetConstraint.setSEResetBeforeExecution(resetBeforeExecution);
			patchScriptSEResetConstraint.setSEResetAfterExecution(resetAfterExecution);
		}
		else {
			logMessage(4, "SEReset node not present");
		}
		return patchScriptSEResetConstraint;
	}

	
	/**
	 * Extract script content from <MultiScript><GTOScript> Node
	 * @param gtoScriptNode
	 * @return Script content (as binary format)
	 * @throws MultiscriptPatchException 
	 */
	private byte[] extractScriptContent(Node gtoScriptNode) throws MultiscriptPatchException {
		logMessage(4, "Extracting script content from <GTOScript> ...");
		// getTextContent joins all text below the node, so the base64 payload is the element's
		// whole text with outer whitespace removed.
		String scriptContentAsString = gtoScriptNode.getTextContent().trim();
		if ((scriptContentAsString == null) || (scriptContentAsString.length() == 0)) {
			throw new MultiscriptPatchFileFormatException("<GTOScript> does not contains script data !");
		}
		// This check follows the empty-content check, so an empty script is reported even when no
		// decoder has been configured.
		if (_multiscriptPatchSystemCall == null) {
			throw new MultiscriptPatchFileFormatException("MultiscriptPatchSystemCall component not configured !");
		}
		// The full base64 text is logged, so large scripts produce very long log lines at priority
		// 4.
		logMessage(4, "Script content (base64): '" + scriptContentAsString + "'");
		byte[] scriptContent = _multiscriptPatchSystemCall.base64Decode(scriptContentAsString);
		return scriptContent;
	}


	/**
	 * Init "CustomerSignature" part of MultiscriptPatch object
	 * only the algorithm is extracted, signature content is left empty
	 * @param multiscriptPatch : object to be initialized (partially)
	 * @param customerSignatureNode : the customer signature XML node
	 * @throws MultiscriptPatchException
	 */
	private void updateCustomerSignaturePart(IMultiscriptPatch multiscriptPatch, Node customerSignatureNode) throws MultiscriptPatchException {
		logMessage(4, "updateCustomerSignaturePart() ...");
		if ((customerSignatureNode.getNodeType() != Element.ELEMENT_NODE) || (!customerSignatureNode.getNodeName().equals("CustomerSignature"))) {
			throw new MultiscriptPatchFileFormatException("Incorrect <CustomerSignature> Node !");
		}
		// algo is mandatory; its value is passed through as is, without checking it against any
		// list of algorithms.
		String algoAttribute = getNodeAttribute(customerSignatureNode, "algo", null);
		if (algoAttribute == null) {
			throw new MultiscriptPatchFileFormatException("'algo' attribute not present on <CustomerSignature> Node !");
		}
		String signatureContent = "";
		IMultiscriptPatchCustomerSignature multiscriptPatchCustomerSignature = new MultiscriptPatchCustomerSignature();
		multiscriptPatchCustomerSignature.setSignature(algoAttribute, signatureContent);
		multiscriptPatch.setCustomerSignature(multiscriptPatchCustomerSignature);
	}
	

	/**
	 * Convert string into boolean, valuable values are "Yes", "No", "True", "False" (case insensitive)
	 * @param value
	 * @return boolean extracted
	 * @throws MultiscriptPatchException
	 */
	private boolean convertStringToBoolean(String value) throws MultiscriptPatchException {
		// Trimming and lower-casing first means ' TRUE ' gives true and 'No' gives false; anything
		// else, e.g. '1' or 'y', throws below.
		String normalizedValue = value.trim().toLowerCase();
		if ((normalizedValue.equals("yes")) || (normalizedValue.equals("true"))) {
			return true;
		}
		else if ((normalizedValue.equals("no")) || (normalizedValue.equals("false"))) {
			return false;
		}
		else {  throw new MultiscriptPatchException("Value '"+value+"' is not compliant with boolean type");  }
	}
	
	
	/**
	 * Log message
	 * @param priority : priority level
	 * @param msg : text to log
	 */
	private void logMessage(int priority, String msg) {
		// Every call in this class uses priority 4; with no logger stored, the message is dropped
		// silently.
		if (_multiscriptLogger != null) {
			_multiscriptLogger.write(priority, msg);
		}
	}
}
