/*
 * Turns a parsed DOM document in the 1.x patch-script layout into an ESIMPatchScript.
 * extractScript picks the description, context, init and sequence children of the root, checks
 * that the required ones exist, and then fills the script in a fixed order: description, optional
 * context, init, then every sequence. The init part holds any number of plain commands and exactly
 * one switch command. Each private extract method turns one command element into a command object
 * and throws a script exception when a required child element is missing or repeated. The logger
 * given to extractScript is stored in a field, and every other method writes to it.
 */
package com.welrotec.handsetdev.se.script;

import com.welrotec.handsetdev.se.core.ESIMPatchScriptException;
import com.welrotec.handsetdev.se.core.ILogPatcher;
import com.welrotec.handsetdev.se.script.extension.ESIMXMLPatchScriptInvalidFileException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parser for the 1.x script layout. It holds no state between scripts except the logger of the
 * latest extractScript call.
 */
public class ESIMPatcherXMLScriptFormat1X extends AbstractESIMPatcherXMLScriptFormat
{
	/**
	 * Set at the start of extractScript and used by all private methods. It stays null until
	 * extractScript runs, so the private methods only work when reached through that call.
	 */
	private ILogPatcher _logPatcher = null;
	
	public ESIMPatcherXMLScriptFormat1X()
	{
	}

	/**
	 * Builds the script from the document root. Only the first description, context and init nodes
	 * are used, and any later duplicates are ignored without an error. All sequence nodes are
	 * passed on. A missing description, init or sequence throws before any script object is
	 * created, so the caller never gets a partly filled script.
	 */
	public ESIMPatchScript extractScript(ILogPatcher logPatcher, Document document) throws ESIMPatchScriptException, IOException, ParserConfigurationException
	{
		_logPatcher = logPatcher;
		ESIMPatchScript eSIMPatchScript = null;
		
		List<Node> descriptionNodes = null;
		List<Node> contextNodes = null;
		List<Node> initNodes = null;
		List<Node> sequenceNodes = null;
		
		_logPatcher.writeInfo("Parsing XML patch ...");
		
		Element xmlRootElement = document.getDocumentElement();
		_logPatcher.writeInfo("XML root element:" + xmlRootElement.getNodeName());
		
		// getChildNodes returns only direct children, so the four lookups below only find these
		// elements directly under the root, not nested deeper.
		NodeList xmlRootNode = xmlRootElement.getChildNodes();
		
		descriptionNodes = getNodesOnNodeList(xmlRootNode, "description");
		contextNodes = getNodesOnNodeList(xmlRootNode, "context");
		initNodes = getNodesOnNodeList(xmlRootNode, "init");
		sequenceNodes = getNodesOnNodeList(xmlRootNode, "sequence");
		
		_logPatcher.writeDebug("count <description> node = " + descriptionNodes.size());		
		// The context count alone is null-guarded here and at the optional-context check. The
		// other three lists are used without such a guard.
		_logPatcher.writeDebug("count <context> node = " + ((contextNodes != null) ? contextNodes.size() : "N/A"));
		_logPatcher.writeDebug("count <init> node = " + initNodes.size());
		_logPatcher.writeDebug("count <sequence> node = " + sequenceNodes.size());

		
		// The checks run in this order, so a file missing both init and sequence reports only the
		// missing init.
		if (descriptionNodes.size() < 1) {
			throw new ESIMPatchScriptException("<description> node not defined !");
		}
		
		if (initNodes.size() < 1) {
			throw new ESIMPatchScriptException("<init> node not defined !");
		}		
		
		if (sequenceNodes.size() < 1) {
			throw new ESIMPatchScriptException("no <sequence> node defined !");
		}
		
		_logPatcher.writeDebug("Creating eSIMPatchScript object ...");
		
		eSIMPatchScript = new ESIMPatchScript();
			
		// The order matters only for logging and failure. The first part that fails validation
		// stops the build, and later parts are never read.
		this.updateDescriptionPart(eSIMPatchScript, descriptionNodes.get(0));
		
		// context node is optional
		if ((contextNodes != null) && (contextNodes.size() > 0)) {
			this.updateContextPart(eSIMPatchScript, contextNodes.get(0));
		}
		
		this.updateInitPart(eSIMPatchScript, initNodes.get(0));	
				
		this.updateSequencePart(eSIMPatchScript, sequenceNodes);
		
		return eSIMPatchScript;
	}
	
	/**
	 * Stores the element's whole text content. getTextContent joins the text of all descendants
	 * and keeps surrounding whitespace and line breaks as written.
	 */
	private void updateDescriptionPart(ESIMPatchScript eSIMPatchScript, Node descriptionNode) throws ESIMPatchScriptException
	{
		_logPatcher.writeInfo("ESIMPatcherLoader::updateDescriptionPart()");
		
		if (eSIMPatchScript == null) {
			throw new ESIMPatchScriptException("eSIMPatchScript object is null !");
		}		
		
		// Guards against a caller passing a node of another kind or name. Only element nodes named
		// exactly description are accepted.
		if ((descriptionNode.getNodeType() != Node.ELEMENT_NODE) || (!descriptionNode.getNodeName().equals("description"))) {
			throw new ESIMPatchScriptException("Incorrect descriptionNode !");
		}
		
		eSIMPatchScript.setPatchDescription(descriptionNode.getTextContent());
	}
	
	/**
	 * Fills a new context and attaches it to the script. maxExecutionSequence is read only when
	 * exactly one such child exists. With zero or several, the context keeps whatever default its
	 * own class gives.
	 */
	private void updateContextPart(ESIMPatchScript eSIMPatchScript, Node contextNode) throws ESIMPatchScriptException
	{
		_logPatcher.writeInfo("ESIMPatcherLoader::updateContextPart()");
		
		if (eSIMPatchScript == null) {
			throw new ESIMPatchScriptException("eSIMPatchScript object is null !");
		}		
		
		if ((contextNode.getNodeType() != Node.ELEMENT_NODE) || (!contextNode.getNodeName().equals("context"))) {
			throw new ESIMPatchScriptException("Incorrect contextNode !");
		}
		
		ESIMPatchScriptContext scriptContext = new ESIMPatchScriptContext();
		
		List<Node> maxExecutionSequenceNodes = getNodesOnNodeList(contextNode.getChildNodes(), "maxExecutionSequence");
		
		if ((maxExecutionSequenceNodes != null) && (maxExecutionSequenceNodes.size() == 1)) {
			Node maxExecutionSequenceNode = maxExecutionSequenceNodes.get(0);
			
			if ((maxExecutionSequenceNode.getNodeType() != Node.ELEMENT_NODE) || (!maxExecutionSequenceNode.getNodeName().equals("maxExecutionSequence"))) {
				throw new ESIMPatchScriptException("Incorrect maxExecutionSequenceNode !");
			}
			
			// The raw text is parsed with no trimming. For example,
			// "<maxExecutionSequence>5</maxExecutionSequence>" gives 5, but " 5 " or "five" makes
			// Integer.parseInt throw NumberFormatException, which is not an
			// ESIMPatchScriptException.
			String maxExecutionSequence = maxExecutionSequenceNode.getTextContent();
			scriptContext.setMaxExecutionSequence(Integer.parseInt(maxExecutionSequence));
		}
		
		// Runs even when no usable maxExecutionSequence was found, so a present context element
		// always yields a context object.
		eSIMPatchScript.setPatchScriptContext(scriptContext);
	}
		
	/**
	 * Builds the init part from the plain command children plus the single mandatory
	 * switch-command child. Commands keep document order. Their position relative to the
	 * switch-command in the XML is not recorded.
	 */
	private void updateInitPart(ESIMPatchScript eSIMPatchScript, Node initNode) throws ESIMPatchScriptException
	{
		_logPatcher.writeInfo("ESIMPatcherLoader::updateInitPart()");
		
		if (eSIMPatchScript == null)
		{
			throw new ESIMPatchScriptException("eSIMPatchScript object is null !");
		}		
		
		if ((initNode.getNodeType() != Node.ELEMENT_NODE) || (!initNode.getNodeName().equals("init"))) 
		{
			throw new ESIMPatchScriptException("Incorrect initNode !");
		}
		
		// Both lookups read the same child list independently, so commands and the switch-command
		// may appear in any order inside init.
		List<Node> commandNodes = getNodesOnNodeList(initNode.getChildNodes(), "command");
		List<Node> switchCommandNodes = getNodesOnNodeList(initNode.getChildNodes(), "switch-command");
		
		// switch-command is mandatory
		if (switchCommandNodes.size() < 1)
		{
			throw new ESIMPatchScriptException("<init><switch-command> node not defined !");
		}	
		
		if (switchCommandNodes.size() > 1)
		{
			throw new ESIMPatchScriptException("<init><switch-command> node must be unique !");
		}
		
		ESIMPatchScriptInit scriptInit = new ESIMPatchScriptInit();
		
		// With no command children, setCommandList is never called, so the init's command list
		// keeps its class default instead of an empty list set here.
		if (commandNodes.size() >= 1)
		{
			List<IESIMPatchScriptCommand> scriptCommandList = new ArrayList<IESIMPatchScriptCommand>();
			
			for (Node commandNode : commandNodes)
			{
				IESIMPatchScriptCommand scriptCommand = null;
		
				_logPatcher.writeInfo("Parsing commandNode ...");
				
				String scriptCommandDescription = getNodeAttribute(commandNode, "description");
				if (scriptCommandDescription != null)
				{
					_logPatcher.writeDebug("<init><command> description=" + scriptCommandDescription);
				} else
				{
					_logPatcher.writeDebug("<init><command> description attribute not defined");
				}
				
				// Only the first node returned is used as the command body. Any further nodes
				// inside the same command element are ignored.
				List<Node> commandDetailNodes = getNodesElementOnNodeList(commandNode.getChildNodes());			
				if ((commandDetailNodes == null) || (commandDetailNodes.size() < 1))
				{
					throw new ESIMPatchScriptException("<init><command> node does not contains node elements !"); 
				}

				Node commandDetailNode = commandDetailNodes.get(0);
				
				// The dispatch matches the element name exactly and is case-sensitive, so "Open"
				// falls to the default branch and fails. The four accepted names share their
				// extract methods with the sequence parser.
				switch (commandDetailNode.getNodeName())
				{
					case "open" :
					{
						_logPatcher.writeDebug("<init><command><open> ...");

						scriptCommand = extractScriptCommandOpen(commandDetailNode);
						break;
					}
					case "close" :
					{
						_logPatcher.writeDebug("<init><command><close> ...");

						scriptCommand = extractScriptCommandClose(commandDetailNode);		
						break;
					}
					case "delay" :
					{
						_logPatcher.writeDebug("<init><command><delay> ...");

						scriptCommand = extractScriptCommandDelay(commandDetailNode);						
						break;
					}
					case "transmit-apdu" :
					{
						_logPatcher.writeDebug("<init><command><transmit-apdu> ...");

						scriptCommand = extractScriptCommandTransmitApdu(commandDetailNode);
						break;
					}
					default:
					{
						throw new ESIMPatchScriptException("<init><command><" + commandDetailNode.getNodeName() + "> not supported !");
					}
				}
				
				// Without a description attribute, the body element name becomes the description.
				// For example, a command wrapping a delay element is described as "delay".
				if (scriptCommandDescription == null)
				{
					scriptCommandDescription = commandDetailNode.getNodeName();
				}
						
				scriptCommand.setDescription(scriptCommandDescription);
					
				scriptCommandList.add(scriptCommand);
			}
			
			scriptInit.setCommandList(scriptCommandList);
		}
			
		// The switch command is parsed after all plain commands. A bad switch-command therefore
		// fails only after every init command has passed validation.
		Node switchCommandNode = switchCommandNodes.get(0);
		updateInitSwitchCommand(scriptInit, switchCommandNode);
		
		eSIMPatchScript.setPatchScriptInit(scriptInit);
	}
	
	/**
	 * Parses the single switch-command into a switch command object and stores it on the init
	 * part. It must contain exactly one body node, named switch-open or switch-transmit-apdu. The
	 * description defaults to that body name, as for plain commands.
	 */
	private void updateInitSwitchCommand(ESIMPatchScriptInit scriptInit, Node switchCommandNode) throws ESIMPatchScriptException
	{
		IESIMPatchScriptSwitchCommand switchCommand = null;
		
		String nodeDescription = getNodeAttribute(switchCommandNode, "description");
		if (nodeDescription != null)
		{
			_logPatcher.writeDebug("<init><switch-command> description=" + nodeDescription);
		} else
		{
			_logPatcher.writeDebug("<init><switch-command> description attribute not defined");
		}
		
		List<Node> commandDetailNodes = getNodesElementOnNodeList(switchCommandNode.getChildNodes());	
		
		// The lower and upper limits are both checked, so zero or two body nodes are rejected with
		// distinct messages.
		if (commandDetailNodes.size() < 1)
		{
			throw new ESIMPatchScriptException("<init><switch-command> node does not contains node elements !"); 
		}
		
		if (commandDetailNodes.size() > 1)
		{
			throw new ESIMPatchScriptException("<init><switch-command> node element must be unique !"); 
		}
		
		Node commandDetailNode = commandDetailNodes.get(0);
		
		switch (commandDetailNode.getNodeName())
		{
			case "switch-open" :
			{
				_logPatcher.writeDebug("<init><switch-command><switch-open> ...");
				
				switchCommand = this.extractSwitchOpenCommand(commandDetailNode);	
				break;
			}
			case "switch-transmit-apdu" :
			{
				_logPatcher.writeDebug("<init><switch-command><switch-transmit-apdu> ...");
				
				switchCommand = this.extractSwitchTransmitApduCommand(commandDetailNode);				
				break;
			}
			default:
				throw new ESIMPatchScriptException("<init><switch-command><" + commandDetailNode.getNodeName() + "> not supported !");
		}	
		
		if (nodeDescription == null)
		{
			nodeDescription = commandDetailNode.getNodeName();
		}
		
		_logPatcher.writeDebug("command description =>" + nodeDescription);
		switchCommand.setDescription(nodeDescription);
	
		scriptInit.setSwitchCommand(switchCommand);
	}
	
	/**
	 * Builds a switch-open command from its aid and response children. A null node yields a null
	 * result. Only the first aid is used, even if several exist. Unlike switch-transmit-apdu, zero
	 * responses are accepted and give an empty response list.
	 */
	private IESIMPatchScriptSwitchCommand extractSwitchOpenCommand(Node switchCommandDetailNode) throws ESIMXMLPatchScriptInvalidFileException
	{
		_logPatcher.writeInfo("ESIMPatcherLoader::extractSwitchOpenCommand()");
		
		IESIMPatchScriptSwitchCommand initCommand = null;
				
		if (switchCommandDetailNode != null)
		{
			initCommand = new ESIMPatchScriptSwitchCommandOpen();
			List<ESIMPatchScriptSwitchCommandResponse> openCommandResponseList = new ArrayList<ESIMPatchScriptSwitchCommandResponse>();
								
			// get AID
			List<Node> aidNodeList = getNodesOnNodeList(switchCommandDetailNode.getChildNodes(), "aid");
			
			if (aidNodeList.size() < 1)
			{
				throw new ESIMXMLPatchScriptInvalidFileException("<switch-open> node does not contains <aid> elements !");
			}
			
			String aid = aidNodeList.get(0).getTextContent();				
			_logPatcher.writeDebug("aid=" + aid);
			
			
			((ESIMPatchScriptSwitchCommandOpen)initCommand).setAID(aid);
																
			// get all expected response
			_logPatcher.writeDebug("extracting list of expected response ...");
															
			List<Node> responseNodeList = getNodesOnNodeList(switchCommandDetailNode.getChildNodes(), "response");
				
			// Each response needs a non-empty onMatch attribute and non-empty text. Text made only
			// of spaces passes the isEmpty check and is stored as is. The responses keep document
			// order.
			for (Node responseNode : responseNodeList)
			{
				String onMatchSequence = null;
				String responseExpected = null;

				onMatchSequence = getNodeAttribute(responseNode, "onMatch");
				responseExpected = responseNode.getTextContent();
				
				// onMatch attribute not found
				if (onMatchSequence == null)
				{
					// These checks throw ESIMXMLPatchScriptInvalidFileException, while the
					// missing-aid check above uses the same type. Callers of
					// updateInitSwitchCommand see it through its declared
					// ESIMPatchScriptException.
					throw new ESIMXMLPatchScriptInvalidFileException("onMatch attribute not found for a Switch Open Command !");
				}
							
				// onMatchSequence is empty
				if (onMatchSequence.isEmpty())
				{
					throw new ESIMXMLPatchScriptInvalidFileException("onMatch attribute is empty for a Switch Open Command !");
				}
				
				// responseExpected is null or empty!!
				if ((responseExpected == null) || (responseExpected.isEmpty()))
				{
					throw new ESIMXMLPatchScriptInvalidFileException("response value is null or empty for a Switch Open Command !");
				}
				
				_logPatcher.writeDebug("onMatchSequence=" + onMatchSequence);
				_logPatcher.writeDebug("responseExpected=" + responseExpected);

				_logPatcher.writeDebug("Adding expected response ...");
				ESIMPatchScriptSwitchCommandResponse openCommandResponse = new ESIMPatchScriptSwitchCommandResponse();
				openCommandResponse.setOnMatchSequence(onMatchSequence);
				openCommandResponse.setResponseExpected(responseExpected);
				openCommandResponseList.add(openCommandResponse);
			}
			
			_logPatcher.writeDebug("Adding '" + openCommandResponseList.size() + "' ESIMPatchScriptInitOpenCommandResponse to initCommand ...");
			((ESIMPatchScriptSwitchCommandOpen)initCommand).setResponseList(openCommandResponseList);
		}			
		return initCommand;
	}
	
	/**
	 * Builds a switch-transmit-apdu command. It needs exactly one send child and at least one
	 * response child, and each response carries an onMatch sequence name and an expected value.
	 */
	private IESIMPatchScriptSwitchCommand extractSwitchTransmitApduCommand(Node switchCommandDetailNode) throws ESIMPatchScriptException
	{
		_logPatcher.writeInfo("ESIMPatcherLoader::extractSwitchTransmitApduCommand()");
		
		IESIMPatchScriptSwitchCommand initCommand = null;
				
		if (switchCommandDetailNode != null)
		{
			initCommand = new ESIMPatchScriptSwitchCommandTransmitApdu();
			List<ESIMPatchScriptSwitchCommandResponse> openCommandResponseList = new ArrayList<ESIMPatchScriptSwitchCommandResponse>();
								
			// get APDU Command to send
			List<Node> sendNodeList = getNodesOnNodeList(switchCommandDetailNode.getChildNodes(), "send");				
			// The missing-send and too-many-send cases throw ESIMPatchScriptException, but the
			// per-response checks below throw ESIMXMLPatchScriptInvalidFileException.
			if ((sendNodeList == null) || (sendNodeList.size() == 0))
			{
				throw new ESIMPatchScriptException("<init><switch-transmit-apdu> node must contains one <send> element !");
			}
			
			// check if just one node <send> exists
			if (sendNodeList.size() > 1)
			{
				throw new ESIMPatchScriptException("<init><switch-transmit-apdu> node must contains only one <send> element !");
			}
			
			((ESIMPatchScriptSwitchCommandTransmitApdu)initCommand).setApduCommand(sendNodeList.get(0).getTextContent());
														
			// get all expected response
			List<Node> responseNodeList = getNodesOnNodeList(switchCommandDetailNode.getChildNodes(), "response");
			// An empty response list is rejected here. This is the one rule where this method
			// differs from the switch-open parser.
			if ((responseNodeList == null) || (responseNodeList.size() == 0))
			{
				throw new ESIMPatchScriptException("<init><switch-transmit-apdu> node must contains one or more <response> element !");
			}
			
			for (Node responseNode : responseNodeList)
			{
				String onMatchSequence = null;
				String responseExpected = null;

				onMatchSequence = getNodeAttribute(responseNode, "onMatch");
				responseExpected = responseNode.getTextContent();
				
				// onMatch attribute not found
				if (onMatchSequence == null)
				{
					throw new ESIMXMLPatchScriptInvalidFileException("onMatch attribute not found for a Switch TransmitApdu Command !");
				}
							
				// onMatchSequence is empty
				if (onMatchSequence.isEmpty())
				{
					throw new ESIMXMLPatchScriptInvalidFileException("onMatch attribute is empty for a Switch TransmitApdu Command !");
				}
				
				// responseExpected is null or empty!!
				if ((responseExpected == null) || (responseExpected.isEmpty()))
				{
					throw new ESIMXMLPatchScriptInvalidFileException("response value is null or empty for a Switch TransmitApdu Command !");
				}
				
				_logPatcher.writeDebug("onMatchSequence=" + onMatchSequence);
				_logPatcher.writeDebug("responseExpected=" + responseExpected);

				_logPatcher.writeDebug("Adding expected response ...");
				ESIMPatchScriptSwitchCommandResponse openCommandResponse = new ESIMPatchScriptSwitchCommandResponse();
				openCommandResponse.setOnMatchSequence(onMatchSequence);
				openCommandResponse.setResponseExpected(responseExpected);
				openCommandResponseList.add(openCommandResponse);
			}
			
			_logPatcher.writeDebug("Adding '" + openCommandResponseList.size() + "' ESIMPatchScriptInitOpenCommandResponse to initCommand ...");
			((ESIMPatchScriptSwitchCommandTransmitApdu)initCommand).setResponseList(openCommandResponseList);
		}			
		return initCommand;
	}
	
	/**
	 * Builds one ESIMPatchScriptSequence per sequence node, in document order. A sequence needs a
	 * name attribute that no earlier sequence used. The onSuccess and onError attributes are
	 * optional, and any number of commands is allowed, including none.
	 */
	private void updateSequencePart(ESIMPatchScript eSIMPatchScript, List<Node> sequenceNodes) throws ESIMPatchScriptException
	{
		_logPatcher.writeInfo("ESIMPatcherLoader::updateSequencePart()");

		if (eSIMPatchScript == null)
		{
			throw new ESIMPatchScriptException("eSIMPatchScript object is null !");
		}
		
		List<ESIMPatchScriptSequence> scriptSequencesList = new ArrayList<ESIMPatchScriptSequence>();
		Set<String> sequenceNameList = new HashSet<String>(); 
		
		ESIMPatchScriptSequence scriptSequence;
		
		for (Node sequenceNode : sequenceNodes)
		{
			scriptSequence = new ESIMPatchScriptSequence();
		
			_logPatcher.writeInfo("Parsing sequenceNode ...");
			
			String sequenceName = getNodeAttribute(sequenceNode, "name");
			// Only a missing name is rejected. An empty name attribute passes and is stored as an
			// empty name.
			if (sequenceName == null)
			{
				throw new ESIMPatchScriptException("<sequence> node element must contains 'name' attribute !");
			}

			// sequence names must be unique
			if (sequenceNameList.contains(sequenceName))
			{
				throw new ESIMXMLPatchScriptDuplicateSequenceNameException("<sequence> element already exist with same 'name' attribute !");
			}
			
			_logPatcher.writeInfo("sequence with name='" + sequenceName + "' not yet exist => manage it ...");
			// The name is recorded only after the duplicate check passes, so the set holds the
			// names of all sequences accepted so far.
			sequenceNameList.add(sequenceName);
			
			scriptSequence.setSequenceName(sequenceName);

			String onSuccessSequenceName = getNodeAttribute(sequenceNode, "onSuccess"); 
			String onErrorSequenceName = getNodeAttribute(sequenceNode, "onError");
			
			// An empty onSuccess or onError is treated like an absent one, so the setter is not
			// called and the sequence keeps its default link.
			if ((onSuccessSequenceName != null) && (!onSuccessSequenceName.isEmpty()))
			{
				scriptSequence.setOnSuccessSequenceName(onSuccessSequenceName);
			}
			
			if ((onErrorSequenceName != null) && (!onErrorSequenceName.isEmpty()))
			{
				scriptSequence.setOnErrorSequenceName(onErrorSequenceName);
			}
				
			List<IESIMPatchScriptCommand> scriptCommandList = new ArrayList<IESIMPatchScriptCommand>();
				
			// Only command children are read. Any other child element of a sequence is ignored
			// without an error.
			List<Node> commandNodeList = getNodesOnNodeList(sequenceNode.getChildNodes(), "command");
				
			for (Node commandNode : commandNodeList)
			{
				IESIMPatchScriptCommand scriptCommand = null;
				_logPatcher.writeInfo("Parsing commandNode ...");
					
				String scriptCommandDescription = getNodeAttribute(commandNode, "description");
				if (scriptCommandDescription != null)
				{
					_logPatcher.writeDebug("<sequence><command> description=" + scriptCommandDescription);
				} else
				{
					_logPatcher.writeDebug("<sequence><command> description attribute not defined");
				}
				
				List<Node> commandDetailNodes = getNodesElementOnNodeList(commandNode.getChildNodes());			
				// This path checks only for an empty result. The init path also checks for a null
				// list.
				if (commandDetailNodes.size() < 1)
				{
					throw new ESIMPatchScriptException("<sequence><command> node does not contains node elements !"); 
				}

				// As in init, only the first node returned becomes the command body, and later
				// siblings are ignored.
				Node commandDetailNode = commandDetailNodes.get(0);
				
				switch (commandDetailNode.getNodeName())
				{
					case "open" :
					{
						_logPatcher.writeDebug("<sequence><command><open> ...");
						
						scriptCommand = extractScriptCommandOpen(commandDetailNode);
							
						break;
					}
					case "close" :
					{
						_logPatcher.writeDebug("<sequence><command><close> ...");
			
						scriptCommand = extractScriptCommandClose(commandDetailNode);		
						break;
					}
					case "delay" :
					{
						_logPatcher.writeDebug("<sequence><command><delay> ...");
							
						scriptCommand = extractScriptCommandDelay(commandDetailNode);						
						break;
					}
					case "transmit-apdu" :
					{
						_logPatcher.writeDebug("<sequence><command><transmit-apdu> ...");
						
						scriptCommand = extractScriptCommandTransmitApdu(commandDetailNode);
					
						break;
					}
					default:
					{
						throw new ESIMPatchScriptException("<sequence><command><" + commandDetailNode.getNodeName() + "> not supported !");
					}
				}
					
				if (scriptCommandDescription == null)
				{
					scriptCommandDescription = commandDetailNode.getNodeName();
				}
						
				// The description defaults to the body element name, for example "transmit-apdu"
				// when no description attribute is given.
				scriptCommand.setDescription(scriptCommandDescription);
					
				scriptCommandList.add(scriptCommand);
			}
		
			_logPatcher.writeDebug("Adding '" + scriptCommandList.size() + "' command(s) to scriptSequence ...");
			// The list is set even when empty, so every sequence ends up with a non-null command
			// list.
			scriptSequence.setSequenceCommandList(scriptCommandList);
			
			scriptSequencesList.add(scriptSequence);
		}
		
		_logPatcher.writeInfo("Adding '" + scriptSequencesList.size() + "' ESIMPatchScriptSequence to sequenceList ...");
		eSIMPatchScript.setPatchScriptSequenceList(scriptSequencesList);
	}
	
	/**
	 * Reads exactly one duration child as an integer. Text like "100" gives 100, but any
	 * surrounding whitespace or non-digits make Integer.parseInt throw NumberFormatException.
	 */
	private IESIMPatchScriptCommand extractScriptCommandDelay(Node commandDetailNode) throws ESIMPatchScriptException
	{
		_logPatcher.writeInfo("ESIMPatcherLoader::extractScriptCommandDelay()");

		ESIMPatchScriptCommandDelay scriptCommand = new ESIMPatchScriptCommandDelay();
		
		List<Node> durationNodeList = getNodesOnNodeList(commandDetailNode.getChildNodes(), "duration");
		
		if (durationNodeList.size() < 1)
		{
			throw new ESIMPatchScriptException("<delay> node does not contains <duration> elements !");
		}

		if (durationNodeList.size() > 1)
		{
			throw new ESIMPatchScriptException("<delay> node contains too many <duration> elements !");
		}
		
		String duration = durationNodeList.get(0).getTextContent();				
		_logPatcher.writeDebug("duration=" + duration);
		
		scriptCommand.setDuration(Integer.parseInt(duration));
		return scriptCommand;
	}
	
	/**
	 * Builds an open command from exactly one aid and exactly one receive child. The texts are
	 * stored untrimmed and unchecked, so an empty aid is accepted here.
	 */
	private IESIMPatchScriptCommand extractScriptCommandOpen(Node commandDetailNode) throws ESIMPatchScriptException
	{
		_logPatcher.writeInfo("ESIMPatcherLoader::extractScriptCommandOpen()");

		ESIMPatchScriptCommandOpen scriptCommand = new ESIMPatchScriptCommandOpen();

		List<Node> aidNodeList = getNodesOnNodeList(commandDetailNode.getChildNodes(), "aid");

		if (aidNodeList.size() < 1)
		{
			throw new ESIMPatchScriptException("<open> node does not contains <aid> elements !");
		}
		
		if (aidNodeList.size() > 1)
		{
			throw new ESIMPatchScriptException("<open> node contains too many <aid> elements !");
		}
						
		String aid = aidNodeList.get(0).getTextContent();				
		_logPatcher.writeDebug("aid=" + aid);
		scriptCommand.setAID(aid);
					
		List<Node> receiveNodeList = getNodesOnNodeList(commandDetailNode.getChildNodes(), "receive");
		
		if (receiveNodeList.size() < 1)
		{
			throw new ESIMPatchScriptException("<open> node does not contains <receive> elements !");
		}
		
		if (receiveNodeList.size() > 1)
		{
			throw new ESIMPatchScriptException("<open> node contains too many <receive> elements !");
		}
		
		String receive = receiveNodeList.get(0).getTextContent();				
		_logPatcher.writeDebug("receive=" + receive);
		scriptCommand.setExpectedResponse(receive);
		
		return scriptCommand;
	}
	
	/**
	 * The body node is not read, so any children or attributes of a close element are ignored.
	 */
	private IESIMPatchScriptCommand extractScriptCommandClose(Node commandDetailNode)
	{
		_logPatcher.writeInfo("ESIMPatcherLoader::extractScriptCommandClose()");

		ESIMPatchScriptCommandClose scriptCommand = new ESIMPatchScriptCommandClose();
		return scriptCommand;
	}
	
	/**
	 * Builds a transmit-apdu command from exactly one send child, exactly one receive child, and
	 * the optional loop and verdict attributes. The send and receive texts are stored as written.
	 */
	private IESIMPatchScriptCommand extractScriptCommandTransmitApdu(Node commandDetailNode) throws ESIMPatchScriptException
	{
		_logPatcher.writeInfo("ESIMPatcherLoader::extractScriptCommandTransmitApdu()");

		ESIMPatchScriptCommandTransmitApdu scriptCommand = new ESIMPatchScriptCommandTransmitApdu();

		List<Node> sendNodeList = getNodesOnNodeList(commandDetailNode.getChildNodes(), "send");
		
		if (sendNodeList.size() < 1)
		{
			throw new ESIMPatchScriptException("<transmit-apdu> node does not contains <send> elements !");
		}
		
		if (sendNodeList.size() > 1)
		{
			throw new ESIMPatchScriptException("<transmit-apdu> node contains too many <send> elements !");
		}
					
		String send = sendNodeList.get(0).getTextContent();				
		_logPatcher.writeDebug("send=" + send);
		scriptCommand.setApduCommand(send);
						
		List<Node> receiveNodeList = getNodesOnNodeList(commandDetailNode.getChildNodes(), "receive");
		
		if (receiveNodeList.size() < 1)
		{
			throw new ESIMPatchScriptException("<transmit-apdu> node does not contains <receive> elements !");
		}

		if (receiveNodeList.size() > 1)
		{
			throw new ESIMPatchScriptException("<transmit-apdu> node contains too many <receive> elements !");
		}
		
		String receive = receiveNodeList.get(0).getTextContent();				
		_logPatcher.writeDebug("receive=" + receive);
		scriptCommand.setExpectedApduResponse(receive);
		
		// The loop count is read as text with a default of "1" and then parsed. For example,
		// loop="3" gives 3, while loop="x" throws NumberFormatException.
		String loopAttribute = getNodeAttribute(commandDetailNode, "loop", "1");
		scriptCommand.setLoopCounter(Integer.parseInt(loopAttribute));
		
		String defaultVerdict = "yes";
		// Only "no" or "false", in any letter case, turn the verdict off. For example,
		// verdict="FALSE" gives false, but "0", "off" or an empty value leave it true.
		String verdictAttribute = getNodeAttribute(commandDetailNode, "verdict", defaultVerdict);
		
		boolean applyVerdict = true;
		if (verdictAttribute != null)
		{
			if ((verdictAttribute.compareToIgnoreCase("no") == 0) || (verdictAttribute.compareToIgnoreCase("false") == 0))
			{
				applyVerdict = false;
			}
		}
					
		// The log prints the default word "yes" when the verdict applies, not the attribute's
		// actual value.
		_logPatcher.writeDebug("Apply verdict : " + ((applyVerdict)?defaultVerdict:"no"));
		scriptCommand.setApplyVerdict(applyVerdict);
		
		return scriptCommand;
	}
	
}
