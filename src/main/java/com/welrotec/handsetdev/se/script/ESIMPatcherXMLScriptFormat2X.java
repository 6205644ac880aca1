/*
 * Turns a parsed XML DOM document in eSIM patch script format 2.x into an ESIMPatchScript object,
 * and rejects any structural error by throwing ESIMPatchScriptException or one of its related
 * exceptions. extractScript is the only public entry point. It stores the logger in a field that
 * every private helper writes through, checks the root's child elements, and then fills the script
 * in a fixed order: description, context, init, then sequences. The context must be filled first
 * because init and sequence parsing read the chosen protocol back from the script. Per-command
 * helpers build open, close, transmit, delay and switch commands, and transmit payloads are
 * checked by isValidApduCommand.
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
 * Format 2.x reader: each extractScript call builds a new ESIMPatchScript, but the logger it uses
 * is kept in instance state, so two threads sharing one instance at the same time would also share
 * that field.
 */
public class ESIMPatcherXMLScriptFormat2X extends AbstractESIMPatcherXMLScriptFormat {
	/**
	 * Assigned at the start of every extractScript call and read by every private helper. Helpers
	 * are reached only through extractScript, so the field is set before any of them runs.
	 */
	private ILogPatcher _logPatcher=null;

	public ESIMPatcherXMLScriptFormat2X() {}

	/**
	 * To Extract  <code>ESIMPatchScript</code> object from XML Document 
	 * compliant with eSIM Patch Script format 2.x
	 * 
	 * @param logPatcher the Logger
	 * @param document the XML Document
	 * @return the extracted <code>ESIMPatchScript</code> object
	 * @throws ESIMPatchScriptException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 */
	public ESIMPatchScript extractScript(ILogPatcher logPatcher, Document document) throws ESIMPatchScriptException, IOException, ParserConfigurationException {
		// Must come first: every helper below logs through _logPatcher, and a field left unset
		// would fail on the first log call.
		_logPatcher=logPatcher;
		_logPatcher.writeInfo("Parsing XML patch ...");

		Element xmlRootElement = document.getDocumentElement();
		_logPatcher.writeInfo("XML root element:" + xmlRootElement.getNodeName());

		NodeList xmlRootNode=xmlRootElement.getChildNodes();  

		// Only direct children of the root are searched, so a <sequence> nested inside another
		// element is not picked up here.
		List<Node> descriptionNodes= getNodesOnNodeList(xmlRootNode,"description");
		List<Node> contextNodes= getNodesOnNodeList(xmlRootNode,"context");
		List<Node> initNodes= getNodesOnNodeList(xmlRootNode,"init");
		List<Node> sequenceNodes= getNodesOnNodeList(xmlRootNode,"sequence");

		// Null lists are logged as "N/A" instead of a count, so this debug output cannot itself
		// fail on a null list.
		_logPatcher.writeDebug("count <description> node = "+((descriptionNodes!=null)?descriptionNodes.size():"N/A"));
		_logPatcher.writeDebug("count <context> node = "+((contextNodes!=null)?contextNodes.size():"N/A"));
		_logPatcher.writeDebug("count <init> node = "+((initNodes!=null)?initNodes.size():"N/A"));
		_logPatcher.writeDebug("count <sequence> node = "+((sequenceNodes!=null)?sequenceNodes.size():"N/A"));

		// Rules enforced here: at least one <description> (only the first is used), exactly one
		// <context>, at least one <init> (only the first is used) and at least one <sequence> (all
		// are used). For example, a root with two <context> children fails at the uniqueness check
		// even when the other parts are valid.
		if((descriptionNodes==null) || (descriptionNodes.size() < 1))
			throw new ESIMPatchScriptException("<description> node not defined !");
		if((contextNodes==null) || (contextNodes.size() < 1))
			throw new ESIMPatchScriptException("<context> node not defined !");
		else {
			if(contextNodes.size() > 1)
				throw new ESIMPatchScriptException("<context> node must be unique !");
		}
		if((initNodes==null) || (initNodes.size() < 1))
			throw new ESIMPatchScriptException("<init> node not defined !");
		if((sequenceNodes==null) || (sequenceNodes.size() < 1))
			throw new ESIMPatchScriptException("no <sequence> node defined !");

		_logPatcher.writeDebug("Creating eSIMPatchScript object ...");
		ESIMPatchScript eSIMPatchScript=new ESIMPatchScript();

		// Order matters: updateContextPart sets the protocol, and updateInitPart and
		// updateSequencePart call getPatchScriptContext().getScriptProtocol() when they meet a
		// transmit command. Moving the context step later would leave that context unset at that
		// point.
		updateDescriptionPart(eSIMPatchScript, descriptionNodes.get(0));
		updateContextPart(eSIMPatchScript, contextNodes.get(0));
		updateInitPart(eSIMPatchScript, initNodes.get(0));
		updateSequencePart(eSIMPatchScript, sequenceNodes);
		return eSIMPatchScript;
	}


	private void updateDescriptionPart(ESIMPatchScript eSIMPatchScript,Node descriptionNode) throws ESIMPatchScriptException {
		_logPatcher.writeInfo("ESIMPatcherLoader::updateDescriptionPart()");

		if(eSIMPatchScript==null)
			throw new ESIMPatchScriptException("eSIMPatchScript object is null !");

		// Rejects a node that is not an element or has another tag name, so a wrongly chosen list
		// entry cannot fill the description.
		if((descriptionNode.getNodeType()!=Node.ELEMENT_NODE) || (!descriptionNode.getNodeName().equals("description")))
			throw new ESIMPatchScriptException("Incorrect descriptionNode !");

		// getTextContent is stored without trimming and includes the text of any nested elements,
		// so surrounding whitespace and line breaks from the XML are kept as part of the
		// description.
		eSIMPatchScript.setPatchDescription(descriptionNode.getTextContent());
	}


	private void updateContextPart(ESIMPatchScript eSIMPatchScript,Node contextNode) throws ESIMPatchScriptException {
		_logPatcher.writeInfo("ESIMPatcherLoader::updateContextPart()");

		if(eSIMPatchScript==null)
			throw new ESIMPatchScriptException("eSIMPatchScript object is null !");

		if((contextNode.getNodeType()!=Node.ELEMENT_NODE) || (!contextNode.getNodeName().equals("context")))
			throw new ESIMPatchScriptException("Incorrect contextNode !");

		ESIMPatchScriptContext scriptContext=new ESIMPatchScriptContext();

		// <protocol> must appear exactly once. Its trimmed text must equal "apdu" exactly, since
		// contentEquals is case-sensitive. For example, " apdu " passes after trim, while "APDU"
		// is rejected as unsupported.
		List<Node> protocolNodes=getNodesOnNodeList(contextNode.getChildNodes(), "protocol");
		if((protocolNodes==null)||(protocolNodes.size()==0))
			throw new ESIMPatchScriptException("<protocol> node not defined !");
		else if (protocolNodes.size()==1) {
			Node protocolNode=protocolNodes.get(0);
			if((protocolNode.getNodeType()!=Node.ELEMENT_NODE) || (!protocolNode.getNodeName().equals("protocol")))
				throw new ESIMPatchScriptException("Incorrect protocolNode !");

			String scriptProtocol=protocolNode.getTextContent().trim();
			if(!scriptProtocol.contentEquals("apdu"))
				throw new ESIMPatchScriptException("'"+scriptProtocol+"' protocol not supported !");
			else {
				scriptContext.setScriptProtocol(ESIMPatchScriptProtocol.APDU);
			}
		}
		else
			throw new ESIMPatchScriptException("<protocol> node must be unique !");

		// <maxExecutionSequence> is optional and is applied only when exactly one is present; with
		// zero or several, the context keeps its own default. Integer.parseInt throws
		// NumberFormatException on text such as "ten", and that exception propagates unwrapped.
		List<Node> maxExecutionSequenceNodes=getNodesOnNodeList(contextNode.getChildNodes(), "maxExecutionSequence");
		if((maxExecutionSequenceNodes!=null)&&(maxExecutionSequenceNodes.size()==1)) {
			Node maxExecutionSequenceNode=maxExecutionSequenceNodes.get(0);
			if((maxExecutionSequenceNode.getNodeType()!=Node.ELEMENT_NODE) || (!maxExecutionSequenceNode.getNodeName().equals("maxExecutionSequence")))
				throw new ESIMPatchScriptException("Incorrect maxExecutionSequenceNode !");

			String maxExecutionSequence=maxExecutionSequenceNode.getTextContent().trim();
			scriptContext.setMaxExecutionSequence(Integer.parseInt(maxExecutionSequence));
		}
		// The context is attached to the script only after both children are parsed, so a failure
		// above leaves the script without a context.
		eSIMPatchScript.setPatchScriptContext(scriptContext);		
	}

	private void updateInitPart(ESIMPatchScript eSIMPatchScript,Node initNode) throws ESIMPatchScriptException {
		_logPatcher.writeInfo("ESIMPatcherLoader::updateInitPart()");

		if(eSIMPatchScript==null)
			throw new ESIMPatchScriptException("eSIMPatchScript object is null !");

		if((initNode.getNodeType()!=Node.ELEMENT_NODE) || (!initNode.getNodeName().equals("init")))
			throw new ESIMPatchScriptException("Incorrect initNode !");

		// The command list is built separately and attached only at the end, so the init part is
		// not partly filled when an exception is thrown.
		ESIMPatchScriptInit scriptInit=new ESIMPatchScriptInit();
		List<IESIMPatchScriptCommand> scriptCommandList=new ArrayList<IESIMPatchScriptCommand>();

		NodeList initChildNodeList=initNode.getChildNodes();	

		// Only element children are processed, in document order. That order decides which
		// commands count as coming after the switch command.
		List<Node> commandNodeList=getNodesElementOnNodeList(initChildNodeList);
		_logPatcher.writeInfo("Parsing commandNode ...");

		for(Node commandNode : commandNodeList) {
			_logPatcher.writeInfo("commandNode => "+commandNode.getNodeName());

			// Plain commands may only come before the switch command, and only one switch command
			// is allowed. For example, open, transmit, switch-open is accepted; switch-open, delay
			// fails with "after a switch command"; switch-open, switch-transmit fails with "Only
			// one Switch".
			switch(commandNode.getNodeName()) {
			case "open":
			case "close":
			case "transmit":
			case "delay":
				if(scriptInit.getSwitchCommand()!=null)
					throw new ESIMPatchScriptException("Using a command after a switch command is forbidden !");
				else {
					// The shared dispatcher handles open, close, transmit and delay. Its error
					// texts mention <sequence> even when the command comes from <init>.
					IESIMPatchScriptCommand scriptCommand=extractScriptCommand(eSIMPatchScript,commandNode);
					if(scriptCommand==null)
						throw new ESIMPatchScriptException("Script command is null !");
					else
						scriptCommandList.add(scriptCommand);
				}
				break;

			case "switch-open":
				_logPatcher.writeInfo("Managing <switch-open> ...");
				if(scriptInit.getSwitchCommand()!=null)
					throw new ESIMPatchScriptException("Only one Switch command must be present on the script !");
				else {
					IESIMPatchScriptSwitchCommand initSwitchCommand= extractSwitchOpenCommand(commandNode);
					scriptInit.setSwitchCommand(initSwitchCommand);
				}
				break;

			case "switch-transmit":
				_logPatcher.writeInfo("Managing <switch-transmit> ...");
				if(scriptInit.getSwitchCommand()!=null)
					throw new ESIMPatchScriptException("Only one Switch command must be present on the script !");
				else {
					// Which switch-transmit parser is used depends on the protocol set by
					// updateContextPart. Only APDU has a parser, and any other protocol value ends
					// in ESIMPatchScriptWorkerException.
					ESIMPatchScriptProtocol scriptProtocol=eSIMPatchScript.getPatchScriptContext().getScriptProtocol();
					switch(scriptProtocol) {
					case APDU:
						IESIMPatchScriptSwitchCommand initSwitchCommand= extractSwitchTransmitApduCommand(commandNode);
						scriptInit.setSwitchCommand(initSwitchCommand);
						break;
					default:
						throw new ESIMPatchScriptWorkerException("<init><switch-transmit> not supported for '"+scriptProtocol+"' protocol !");

					}
				}
				break;

			default:
				throw new ESIMPatchScriptException("<init><"+commandNode.getNodeName()+"> not supported !");

			}
		}

		// An <init> that holds only plain commands, or nothing at all, is rejected because a
		// switch command is required.
		if(scriptInit.getSwitchCommand() == null) 
			throw new ESIMPatchScriptException("No Switch command present on the script !");

		// An empty list is never set, so an init made of a switch command alone keeps whatever
		// default command list ESIMPatchScriptInit has.
		if(scriptCommandList.size()>0)
			scriptInit.setCommandList(scriptCommandList);
		eSIMPatchScript.setPatchScriptInit(scriptInit);
	}

	/**
	 * Builds one plain command from its tag name and returns a non-null command or throws. For
	 * transmit, the payload format follows the script's protocol, so the context must already be
	 * set.
	 */
	private IESIMPatchScriptCommand extractScriptCommand(ESIMPatchScript eSIMPatchScript,Node commandNode) throws ESIMPatchScriptException {
		IESIMPatchScriptCommand scriptCommand=null;
		switch(commandNode.getNodeName()) {
		case "open":
			scriptCommand=extractScriptCommandOpen(commandNode);
			break;
		case "close":
			scriptCommand=extractScriptCommandClose(commandNode);
			break;
		case "transmit":
			ESIMPatchScriptProtocol scriptProtocol=eSIMPatchScript.getPatchScriptContext().getScriptProtocol();
			switch(scriptProtocol) {
			case APDU:
				scriptCommand=extractScriptCommandTransmitApdu(commandNode);
				break;
			default:
				throw new ESIMPatchScriptWorkerException("<init><sequence><transmit> not supported for '"+eSIMPatchScript.getPatchScriptContext().getScriptProtocol()+"' protocol !");
			}
			break;
		case "delay":
			scriptCommand=extractScriptCommandDelay(commandNode);
			break;
		default:
			throw new ESIMPatchScriptException("<sequence><"+commandNode.getNodeName()+"> not supported !");
		}
		return scriptCommand;
	}

	/**
	 * Builds the switch-open command. It returns null only for a null node. <description> is
	 * optional but may appear at most once, the first <aid> is required, and any number of
	 * <response> elements, including none, may follow.
	 */
	private IESIMPatchScriptSwitchCommand extractSwitchOpenCommand(Node switchCommandDetailNode) throws ESIMPatchScriptException {
		_logPatcher.writeInfo("ESIMPatcherLoader::extractSwitchOpenCommand()");

		ESIMPatchScriptSwitchCommandOpen initCommand=null;

		if(switchCommandDetailNode!=null) {
			initCommand=new ESIMPatchScriptSwitchCommandOpen();
			List<ESIMPatchScriptSwitchCommandResponse> openCommandResponseList=new ArrayList<ESIMPatchScriptSwitchCommandResponse>();

			List<Node> descriptionNodeList=getNodesOnNodeList(switchCommandDetailNode.getChildNodes(),"description");
			String description=null;
			if((descriptionNodeList!=null)&&(descriptionNodeList.size()>0)) { 
				if(descriptionNodeList.size()>1)
					throw new ESIMPatchScriptException("<init><swich-open><description> contains more than one element");
				else {
					description=descriptionNodeList.get(0).getTextContent().trim();
					_logPatcher.writeDebug("description="+description);
				}
			}
			// When the description is missing or trims to empty, the tag name is used instead,
			// here "switch-open".
			initCommand.setDescription((description!=null)&&(!description.isEmpty())?description:switchCommandDetailNode.getNodeName());


			List<Node> aidNodeList=getNodesOnNodeList(switchCommandDetailNode.getChildNodes(), "aid");
			if(aidNodeList.size()<1)
				throw new ESIMPatchScriptException("<switch-open> node does not contains <aid> elements !");
			// Takes the first <aid> without checking for more, so extra <aid> elements are
			// ignored.
			String aid=aidNodeList.get(0).getTextContent().replace(" ", "");
			_logPatcher.writeDebug("aid="+aid);
			initCommand.setAID(aid);

			_logPatcher.writeDebug("extracting list of expected response ...");
			List<Node> responseNodeList=getNodesOnNodeList(switchCommandDetailNode.getChildNodes(), "response");
			// Each <response> needs a non-empty onMatch attribute and non-empty text. Spaces are
			// removed from the text, so "90 00" is stored as "9000". The responses are kept in
			// document order.
			for(Node responseNode : responseNodeList) {
				String onMatchSequence=getNodeAttribute(responseNode, "onMatch");
				String responseExpected=responseNode.getTextContent().replace(" ", "");

				if(onMatchSequence==null)
					throw new ESIMXMLPatchScriptInvalidFileException("onMatch attribute not found for a Switch Open Command !");
				else if(onMatchSequence.isEmpty())
					throw new ESIMXMLPatchScriptInvalidFileException("onMatch attribute is empty for a Switch Open Command !");
				else if((responseExpected==null)||(responseExpected.isEmpty()))
					throw new ESIMXMLPatchScriptInvalidFileException("response value is null or empty for a Switch Open Command !");
				else {
					_logPatcher.writeDebug("onMatchSequence="+onMatchSequence);
					_logPatcher.writeDebug("responseExpected="+responseExpected);
					_logPatcher.writeDebug("Adding expected response ...");

					ESIMPatchScriptSwitchCommandResponse openCommandResponse=new ESIMPatchScriptSwitchCommandResponse();
					openCommandResponse.setOnMatchSequence(onMatchSequence);
					openCommandResponse.setResponseExpected(responseExpected);

					openCommandResponseList.add(openCommandResponse);
				}
			}
			_logPatcher.writeDebug("Adding '"+openCommandResponseList.size()+"' ESIMPatchScriptInitOpenCommandResponse to initCommand ...");
			initCommand.setResponseList(openCommandResponseList);
		}
		return initCommand;
	}

	/**
	 * Builds the switch-transmit command. It requires exactly one <send> that passes
	 * isValidApduCommand and one or more <response> elements, each with a non-empty onMatch
	 * attribute.
	 */
	private IESIMPatchScriptSwitchCommand extractSwitchTransmitApduCommand(Node switchCommandDetailNode) throws ESIMPatchScriptException {
		_logPatcher.writeInfo("ESIMPatcherLoader::extractSwitchTransmitApduCommand()");

		ESIMPatchScriptSwitchCommandTransmitApdu initCommand=null;

		if(switchCommandDetailNode!=null) {
			initCommand=new ESIMPatchScriptSwitchCommandTransmitApdu();
			List<ESIMPatchScriptSwitchCommandResponse> openCommandResponseList=new ArrayList<ESIMPatchScriptSwitchCommandResponse>();


			List<Node> descriptionNodeList=getNodesOnNodeList(switchCommandDetailNode.getChildNodes(),"description");
			String description=null;
			if((descriptionNodeList!=null)&&(descriptionNodeList.size()>0)) { 
				if(descriptionNodeList.size()>1)
					throw new ESIMPatchScriptException("<init><switch-transmit><description> contains more than one element");
				else {
					description=descriptionNodeList.get(0).getTextContent().trim();
					_logPatcher.writeDebug("description="+description);
				}
			}
			initCommand.setDescription((description!=null)&&(!description.isEmpty())?description:switchCommandDetailNode.getNodeName());


			List<Node> sendNodeList=getNodesOnNodeList(switchCommandDetailNode.getChildNodes(), "send");
			if((sendNodeList==null)||(sendNodeList.size()==0))
				throw new ESIMPatchScriptException("<init><switch-transmit> node must contains one <send> element !");
			else {
				if(sendNodeList.size()>1) 
					throw new ESIMPatchScriptException("<init><switch-transmit> node must contains only one <send> element !");
				else {
					// Spaces are removed before validation, so "00 A4 04 00" is checked and stored
					// as "00A40400".
					String apduCommand=sendNodeList.get(0).getTextContent().replace(" ", "");
					if(!isValidApduCommand(apduCommand))
						throw new ESIMPatchScriptException("<init><switch-transmit><send> is incorrect !");
					else {
						_logPatcher.writeDebug("send="+apduCommand);
						initCommand.setApduCommand(apduCommand);
					}
				}
			}

			List<Node> responseNodeList=getNodesOnNodeList(switchCommandDetailNode.getChildNodes(), "response");
			if((responseNodeList==null)||(responseNodeList.size()==0))
				throw new ESIMPatchScriptException("<init><switch-transmit> node must contains one or more <response> element !");
			else {
				for(Node responseNode : responseNodeList) {
					String onMatchSequence=getNodeAttribute(responseNode, "onMatch");
					// Unlike switch-open, the response text is only trimmed and inner spaces are
					// kept, so "90 00" is stored as "90 00" here but as "9000" in a switch-open
					// response.
					String responseExpected=responseNode.getTextContent().trim();

					if(onMatchSequence==null)
						throw new ESIMXMLPatchScriptInvalidFileException("onMatch attribute not found for a Switch TransmitApdu Command !");
					else if(onMatchSequence.isEmpty())
						throw new ESIMXMLPatchScriptInvalidFileException("onMatch attribute is empty for a Switch TransmitApdu Command !");
					else if((responseExpected==null)||(responseExpected.isEmpty()))
						throw new ESIMXMLPatchScriptInvalidFileException("response value is null or empty for a Switch TransmitApdu Command !");
					else {
						_logPatcher.writeDebug("onMatchSequence="+onMatchSequence);
						_logPatcher.writeDebug("responseExpected="+responseExpected);
						_logPatcher.writeDebug("Adding expected response ...");

						ESIMPatchScriptSwitchCommandResponse openCommandResponse=new ESIMPatchScriptSwitchCommandResponse();
						openCommandResponse.setOnMatchSequence(onMatchSequence);
						openCommandResponse.setResponseExpected(responseExpected);

						openCommandResponseList.add(openCommandResponse);
					}
				}
				_logPatcher.writeDebug("Adding '"+openCommandResponseList.size()+"' ESIMPatchScriptInitOpenCommandResponse to initCommand ...");
				initCommand.setResponseList(openCommandResponseList);
			}
		}
		return initCommand;
	}


	/**
	 * Turns every <sequence> into an ESIMPatchScriptSequence, in document order. Each sequence
	 * needs a unique name attribute and at least one command. onSuccess and onError are copied
	 * only when present and non-empty.
	 */
	private void updateSequencePart(ESIMPatchScript eSIMPatchScript,List<Node> sequenceNodes) throws ESIMPatchScriptException {
		_logPatcher.writeInfo("ESIMPatcherLoader::updateSequencePart()");

		if(eSIMPatchScript==null)
			throw new ESIMPatchScriptException("eSIMPatchScript object is null !");

		List<ESIMPatchScriptSequence> scriptSequencesList=new ArrayList<ESIMPatchScriptSequence>();

		// Holds the names seen so far. The HashSet makes the duplicate check exact and
		// case-sensitive, so "Main" and "main" count as different sequences.
		Set<String> sequenceNameList= new HashSet<String>();


		for(Node sequenceNode : sequenceNodes) {
			ESIMPatchScriptSequence scriptSequence=new ESIMPatchScriptSequence();

			_logPatcher.writeInfo("Parsing sequenceNode ...");

			String sequenceName=getNodeAttribute(sequenceNode,"name");
			if(sequenceName==null)
				throw new ESIMPatchScriptException("<sequence> node element must contains 'name' attribute !");
			else if(sequenceNameList.contains(sequenceName))
				throw new ESIMXMLPatchScriptDuplicateSequenceNameException("<sequence> element already exist with same 'name' attribute !");
			else {
				_logPatcher.writeInfo("sequence with name='"+sequenceName+"' not yet exist => manage it ...");
				// The name is recorded before the commands are parsed. Because any command error
				// ends the whole parse, the set never holds the name of a sequence that failed.
				sequenceNameList.add(sequenceName);

				scriptSequence.setSequenceName(sequenceName);

				String onSuccessSequenceName=getNodeAttribute(sequenceNode, "onSuccess");
				String onErrorSequenceName=getNodeAttribute(sequenceNode, "onError");

				if((onSuccessSequenceName!=null)&&(!onSuccessSequenceName.isEmpty()))
					scriptSequence.setOnSuccessSequenceName(onSuccessSequenceName);

				if((onErrorSequenceName!=null)&&(!onErrorSequenceName.isEmpty()))
					scriptSequence.setOnErrorSequenceName(onErrorSequenceName);


				List<IESIMPatchScriptCommand> scriptCommandList=new ArrayList<IESIMPatchScriptCommand>();

				NodeList sequenceChildNodeList=sequenceNode.getChildNodes();	
				List<Node> commandNodeList=getNodesElementOnNodeList(sequenceChildNodeList);

				_logPatcher.writeInfo("Parsing commandNode ...");

				for(Node commandNode : commandNodeList) {
					_logPatcher.writeInfo("commandNode => "+commandNode.getNodeName());

					IESIMPatchScriptCommand scriptCommand=null;
					// The same dispatch as extractScriptCommand, written inline. Changes to
					// supported command tags must be made in both places to keep <init> and
					// <sequence> consistent.
					switch(commandNode.getNodeName()) {
					case "open":
						scriptCommand=extractScriptCommandOpen(commandNode);
						break;
					case "close":
						scriptCommand=extractScriptCommandClose(commandNode);
						break;
					case "transmit":
						ESIMPatchScriptProtocol scriptProtocol=eSIMPatchScript.getPatchScriptContext().getScriptProtocol();
						switch(scriptProtocol) {
						case APDU:
							scriptCommand=extractScriptCommandTransmitApdu(commandNode);
							break;
						default:
							throw new ESIMPatchScriptWorkerException("<init><sequence><transmit> not supported for '"+eSIMPatchScript.getPatchScriptContext().getScriptProtocol()+"' protocol !");
						}
						break;
					case "delay":
						scriptCommand=extractScriptCommandDelay(commandNode);
						break;
					default:
						throw new ESIMPatchScriptException("<sequence><"+commandNode.getNodeName()+"> not supported !");
					}

					if(scriptCommand==null)
						throw new ESIMPatchScriptException("Script sequence not defined !");
					else
						scriptCommandList.add(scriptCommand);
				}

				// A <sequence> with no element children, for example one holding only whitespace
				// or comments, is rejected here.
				if(scriptCommandList.size()==0)
					throw new ESIMPatchScriptException("A script sequence must contains one or more valid command !");
				else {
					scriptSequence.setSequenceCommandList(scriptCommandList);
					scriptSequencesList.add(scriptSequence);
				}
			}
		}

		// extractScript has already required at least one <sequence>, and every loop pass either
		// adds a sequence or throws, so this branch is reached only if the method is given an
		// empty list.
		if(scriptSequencesList.size()==0)
			throw new ESIMPatchScriptException("Script must contains one or more valid sequence !");
		else {
			_logPatcher.writeInfo("Adding '"+scriptSequencesList.size()+"' ESIMPatchScriptSequence to sequenceList ...");
			eSIMPatchScript.setPatchScriptSequenceList(scriptSequencesList);
		}
	}


	/**
	 * Builds a delay command. <description> is optional (at most one), and <duration> must appear
	 * exactly once. Its trimmed text is parsed as an int, so " 500 " gives 500, and non-numeric
	 * text throws NumberFormatException.
	 */
	private IESIMPatchScriptCommand extractScriptCommandDelay(Node commandDetailNode) throws ESIMPatchScriptException {
		_logPatcher.writeInfo("ESIMPatcherLoader::extractScriptCommandDelay()");

		ESIMPatchScriptCommandDelay scriptCommand=new ESIMPatchScriptCommandDelay();

		List<Node> descriptionNodeList=getNodesOnNodeList(commandDetailNode.getChildNodes(),"description");
		String description=null;
		if((descriptionNodeList!=null)&&(descriptionNodeList.size()>0)) { 
			if(descriptionNodeList.size()>1)
				throw new ESIMPatchScriptException("<delay><description> contains more than one element");
			else {
				description=descriptionNodeList.get(0).getTextContent().trim();
				_logPatcher.writeDebug("description="+description);
			}
		}
		scriptCommand.setDescription((description!=null)&&(!description.isEmpty())?description:commandDetailNode.getNodeName());

		List<Node> durationNodeList=getNodesOnNodeList(commandDetailNode.getChildNodes(), "duration");
		if(durationNodeList.size()<1)
			throw new ESIMPatchScriptException("<delay> node does not contains <duration> elements !");
		else {
			if(durationNodeList.size()>1) 
				throw new ESIMPatchScriptException("<delay> node contains too many <duration> elements !");
			else {
				String duration=durationNodeList.get(0).getTextContent().trim();
				_logPatcher.writeDebug("duration="+duration);
				scriptCommand.setDuration(Integer.parseInt(duration));
			}
		}
		return scriptCommand;
	}

	/**
	 * Builds an open command. Unlike switch-open, exactly one <aid> is required, and having more
	 * fails. Exactly one <receive> is also required. Its text is only trimmed and may be empty,
	 * since no emptiness check is made here.
	 */
	private IESIMPatchScriptCommand extractScriptCommandOpen(Node commandDetailNode) throws ESIMPatchScriptException {
		_logPatcher.writeInfo("ESIMPatcherLoader::extractScriptCommandOpen()");

		ESIMPatchScriptCommandOpen scriptCommand=new ESIMPatchScriptCommandOpen();

		List<Node> descriptionNodeList=getNodesOnNodeList(commandDetailNode.getChildNodes(),"description");
		String description=null;
		if((descriptionNodeList!=null)&&(descriptionNodeList.size()>0)) { 
			if(descriptionNodeList.size()>1)
				throw new ESIMPatchScriptException("<open><description> contains more than one element");
			else {
				description=descriptionNodeList.get(0).getTextContent().trim();
				_logPatcher.writeDebug("description="+description);
			}
		}
		scriptCommand.setDescription((description!=null)&&(!description.isEmpty())?description:commandDetailNode.getNodeName());

		List<Node> aidNodeList=getNodesOnNodeList(commandDetailNode.getChildNodes(), "aid");
		if(aidNodeList.size()<1)
			throw new ESIMPatchScriptException("<open> node does not contains <aid> elements !");
		else {
			if(aidNodeList.size()>1) 
				throw new ESIMPatchScriptException("<open> node contains too many <aid> elements !");
			else {
				// Spaces are removed from the AID in the same way as in switch-open.
				String aid=aidNodeList.get(0).getTextContent().replace(" ", "");
				_logPatcher.writeDebug("aid="+aid);
				scriptCommand.setAID(aid);
			}
		}

		List<Node> receiveNodeList=getNodesOnNodeList(commandDetailNode.getChildNodes(), "receive");
		if(receiveNodeList.size()<1)
			throw new ESIMPatchScriptException("<open> node does not contains <receive> elements !");
		else {
			if(receiveNodeList.size()>1) 
				throw new ESIMPatchScriptException("<open> node contains too many <receive> elements !");
			else {
				String receive=receiveNodeList.get(0).getTextContent().trim();
				_logPatcher.writeDebug("receive="+receive);
				scriptCommand.setExpectedResponse(receive);
			}
		}
		return scriptCommand;
	}

	/**
	 * Builds a close command. Only the optional <description> is read, and any other child
	 * elements are ignored.
	 */
	private IESIMPatchScriptCommand extractScriptCommandClose(Node commandDetailNode) throws ESIMPatchScriptException {
		_logPatcher.writeInfo("ESIMPatcherLoader::extractScriptCommandClose()");

		ESIMPatchScriptCommandClose scriptCommand=new ESIMPatchScriptCommandClose();

		List<Node> descriptionNodeList=getNodesOnNodeList(commandDetailNode.getChildNodes(),"description");
		String description=null;
		if((descriptionNodeList!=null)&&(descriptionNodeList.size()>0)) { 
			if(descriptionNodeList.size()>1)
				throw new ESIMPatchScriptException("<close><description> contains more than one element");
			else {
				description=descriptionNodeList.get(0).getTextContent().trim();
				_logPatcher.writeDebug("description="+description);
			}
		}
		scriptCommand.setDescription((description!=null)&&(!description.isEmpty())?description:commandDetailNode.getNodeName());

		return scriptCommand;
	}

	/**
	 * Builds a transmit APDU command. It requires exactly one <send> that passes
	 * isValidApduCommand and exactly one non-empty <receive>, and reads the optional loop and
	 * verdict attributes.
	 */
	private IESIMPatchScriptCommand extractScriptCommandTransmitApdu(Node commandDetailNode) throws ESIMPatchScriptException {
		_logPatcher.writeInfo("ESIMPatcherLoader::extractScriptCommandTransmitApdu()");

		ESIMPatchScriptCommandTransmitApdu scriptCommand=new ESIMPatchScriptCommandTransmitApdu();

		List<Node> descriptionNodeList=getNodesOnNodeList(commandDetailNode.getChildNodes(),"description");
		String description=null;
		if((descriptionNodeList!=null)&&(descriptionNodeList.size()>0)) { 
			if(descriptionNodeList.size()>1)
				throw new ESIMPatchScriptException("<transmit><description> contains more than one element");
			else {
				// This is the only description that is not trimmed, so a whitespace-only
				// description counts as non-empty and is stored as it is, instead of falling back
				// to "transmit".
				description=descriptionNodeList.get(0).getTextContent();
				_logPatcher.writeDebug("description="+description);
			}
		}
		scriptCommand.setDescription((description!=null)&&(!description.isEmpty())?description:commandDetailNode.getNodeName());

		List<Node> sendNodeList=getNodesOnNodeList(commandDetailNode.getChildNodes(), "send");
		if(sendNodeList.size()<1)
			throw new ESIMPatchScriptException("<transmit> node does not contains <send> elements !");
		else {
			if(sendNodeList.size()>1) 
				throw new ESIMPatchScriptException("<transmit> node contains too many <send> elements !");
			else {
				String send=sendNodeList.get(0).getTextContent().replace(" ", "");
				_logPatcher.writeDebug("send="+send);
				if(!isValidApduCommand(send))
					throw new ESIMPatchScriptException("<transmit><send> is incorrect !");
				else
					scriptCommand.setApduCommand(send);
			}
		}

		List<Node> receiveNodeList=getNodesOnNodeList(commandDetailNode.getChildNodes(), "receive");
		if(receiveNodeList.size()<1)
			throw new ESIMPatchScriptException("<transmit> node does not contains <receive> elements !");
		else {
			if(receiveNodeList.size()>1) 
				throw new ESIMPatchScriptException("<transmit> node contains too many <receive> elements !");
			else {
				// Spaces are removed before the emptiness check, so a <receive> holding only
				// spaces ends up empty and is rejected.
				String receive=receiveNodeList.get(0).getTextContent().replace(" ", "");
				_logPatcher.writeDebug("receive="+receive);
				if(receive.length()==0)
					throw new ESIMPatchScriptException("<transmit><receive> node is empty !");
				else
					scriptCommand.setExpectedApduResponse(receive);
			}
		}
		// The loop count defaults to "1" when absent and is parsed with Integer.parseInt. For
		// example, loop="3" gives 3, and loop="x" throws NumberFormatException.
		String loopAttribute=getNodeAttribute(commandDetailNode, "loop", "1");
		scriptCommand.setLoopCounter(Integer.parseInt(loopAttribute));
		
		String yesText="yes";
		// The verdict defaults to "yes". Only "no" or "false", in any letter case, turn it off, so
		// verdict="NO" disables it while verdict="maybe" leaves it on.
		String verdictAttribute=getNodeAttribute(commandDetailNode, "verdict", yesText);
		boolean applyVerdict=true;
		if((verdictAttribute!=null)&&((verdictAttribute.compareToIgnoreCase("no")==0)||(verdictAttribute.compareToIgnoreCase("false")==0)))
			applyVerdict=false;
		_logPatcher.writeDebug("Apply verdict : "+(applyVerdict?yesText:"no"));
		scriptCommand.setApplyVerdict(applyVerdict);
		
		return scriptCommand;
	}

	/**
	 * Accepts an APDU only if it is non-null, has at least 8 characters, has an even length and
	 * contains only hex digits. Failures are logged as warnings and return false instead of
	 * throwing. For example, "00A40400" is valid, "00A404" and "00A4040" are too small,
	 * "00A404000" has an odd length, and "00A4040G" has bad digits.
	 */
	private boolean isValidApduCommand(String apduCommand) {
		boolean isValid=false;
		try {
			// The checks run in this order, so a short string is always reported as too small,
			// even when its length is also odd or it holds non-hex characters.
			if((apduCommand==null)||(apduCommand.length()<8))
				throw new Exception("APDU command is too small !");
			else if (apduCommand.length()%2!=0)
				throw new Exception("APDU command have an incorrect length !");
			else if(!apduCommand.matches("[0-9a-fA-F]+"))
				throw new Exception("APDU command contains incorrect digits !");
			else
				isValid=true;

		}
		catch(Exception e) {
			// Each exception thrown above lands here, so the caller sees only the boolean, and the
			// reason appears only in the warning log.
			_logPatcher.writeWarning("Invalid APDU Command : "+e.getMessage());
		}
		return isValid;
	}
}
