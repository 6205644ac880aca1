/*
 * Turns an XML multiscript patch stream into an IMultiscriptPatch. It parses the stream into a DOM
 * with external entities switched off, reads the format and version attributes of the root
 * element, can validate the document against an XSD registered for that format, and hands the
 * document to the extractor class for that format. XSD streams are registered with setXSDFile,
 * compiled into Schema objects on first use and cached per format, so one loader instance reuses
 * compiled schemas across load calls. Progress is logged at priority 4. Failures in parsing,
 * header checks, validation and extraction are logged at priority 5 and rethrown as
 * MultiscriptPatchFileFormatException wrapping the cause.
 */
package com.welrotec.handsetdev.se.multiscript;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class MultiscriptPatchLoader extends AbstractMultiscriptPatchXmlFileFormat {
	/**
	 * May be null; logMessage then drops every message, and the same reference is handed to
	 * MultiscriptPatch and to the extractors.
	 */
	private IMultiscriptLogger _multiscriptLogger = null;
	/**
	 * Raw XSD streams keyed by format, as given to setXSDFile; a stream is read only while its
	 * format has no entry in _schemaList.
	 */
	private HashMap<MultiscriptPatchFileFormat, FileInputStream> _XSDList = new HashMap<MultiscriptPatchFileFormat, FileInputStream>();
	/**
	 * Compiled schemas keyed by format; filled lazily in load and cleared for one format by
	 * setXSDFile.
	 */
	private HashMap<MultiscriptPatchFileFormat, Schema> _schemaList = new HashMap<MultiscriptPatchFileFormat, Schema>();
	
	/**
	 * Both values ask for the W3C schema language. SchemaFactory.newInstance takes an alternative
	 * factory from the JAXP configuration when one is set there.
	 */
	private boolean _usingDefaultW3CXSDConfiguration = true;
	/**
	 * Handed to each format extractor just before extraction; may be null.
	 */
	private IMultiscriptPatchSystemCall _multiscriptPatchSystemCall = null;
	
	public MultiscriptPatchLoader (IMultiscriptLogger multiscriptLogger) {
		_multiscriptLogger = multiscriptLogger;
	}
	
	/**
	 * Replacing the stream also drops that format's cached Schema, so the next validating load
	 * compiles the new XSD instead of reusing the old one. Registering null makes later validating
	 * loads for that format fail with "XSD fileStream not defined".
	 */
	public void setXSDFile (MultiscriptPatchFileFormat multiscriptFileFormat, FileInputStream fileInputStreamXSD) {
		_XSDList.put (multiscriptFileFormat, fileInputStreamXSD);
		_schemaList.remove (multiscriptFileFormat);
	}
	
	public void setUsingDefaultW3CXSDConfiguration (boolean usingDefaultW3CXSDConfiguration) {
		_usingDefaultW3CXSDConfiguration = usingDefaultW3CXSDConfiguration;
	}
	
	/**
	 * Read at each load, so a change applies to every later load.
	 */
	public void setMultiscriptPatchSystemCall (IMultiscriptPatchSystemCall multiscriptPatchSystemCall) {
		_multiscriptPatchSystemCall = multiscriptPatchSystemCall;
	}
	
	/**
	 * Load the multiscript Patch content
	 * @param inputStreamMultiscriptPatchFile : InputStream containing multiscript patch
	 * @param usingXSD : true - need to validate the XML file according to the XSD
	 * @return multiscript patch instance
	 * @throws MultiscriptPatchException
	 */
	public IMultiscriptPatch load (InputStream inputStreamMultiscriptPatchFile, boolean usingXSD) 
	                 throws MultiscriptPatchException {
		
		// Placeholder result. It is replaced by the extractor's result for FORMAT_1_1 and
		// FORMAT_1_2, and is returned unchanged only when the switch falls to default.
		IMultiscriptPatch multiscriptPach = new MultiscriptPatch (_multiscriptLogger);
		
		// A null stream is rejected before any XML work, without logging and without the wrapping
		// used for the other failures.
		if (inputStreamMultiscriptPatchFile == null) {
			throw new MultiscriptPatchFileNotFoundException ("InputStream for loading multiscript is null !");
		}
		
		logMessage (4, "Initialize XML components");
        DocumentBuilderFactory documentBuilderFactory = null;
        DocumentBuilder documentBuilder = null;
        
        try {
	        documentBuilderFactory = DocumentBuilderFactory.newInstance ();
	        // Do not resolve external entities declared in the multiscript file
	        disableExternalEntities (documentBuilderFactory);
	        documentBuilder = documentBuilderFactory.newDocumentBuilder ();
	        
	        MultiscriptPatchFileFormat format = MultiscriptPatchFileFormat.UNKNOWN_FORMAT;
	        
            Document document = null;
            
            try {
            	logMessage (4, "Loading XML multiscript file ...");
                // Parse errors go to the SAXException catch below and read errors to the
                // IOException catch.
                document = documentBuilder.parse (inputStreamMultiscriptPatchFile);
                	MultiscriptPatchFileFormat multiscriptPatchFileFormat;
                	String multiscriptPatchFileVersion;
                	// Extract the format id from the loaded XML file
                	try {
	                	// The header is checked before any XSD validation. A missing or
	                	// unrecognised format attribute is therefore rejected even when usingXSD
	                	// is false, and the format found here selects both the XSD and the
	                	// extractor.
	                	multiscriptPatchFileFormat = extractMultiscriptFileFormat (document);
	                	logMessage (4, "XML Multiscript Format used : " + multiscriptPatchFileFormat);
	                	
	                	// Extract the multiscript version from the loaded XML file
	                	if (multiscriptPatchFileFormat == MultiscriptPatchFileFormat.UNKNOWN_FORMAT) {
	            			throw new MultiscriptPatchFileFormatException ("Unknown or unsupported XML Multiscript format !");
	            		}
	            		// Only presence is checked; the version string is passed to the extractor
	            		// as read.
	            		multiscriptPatchFileVersion = extractMultiscriptPatchFileVersion (document);
	            		if (multiscriptPatchFileVersion == null) {
	            			throw new MultiscriptPatchFileFormatException ("multiscript version not defined !");
	            		}
                	}
            		catch (MultiscriptPatchException exception) {
            			logMessage (5, "XML multiscript header is incorrect : " +  exception.getMessage ());
            			throw new MultiscriptPatchFileFormatException (" XML multiscript header is incorrect", exception);
            		}
                	
                	if (usingXSD) {
                		try {
		                	// Verify the XML file thanks to the XSD
		                	logMessage (4, "Need to verify XML patch ...");
		        			FileInputStream fileInputStreamXSD = null;
		        			
		        			// Select the XSD file according to the multiscript format
		        			if (_XSDList.containsKey (multiscriptPatchFileFormat)) {
		        				fileInputStreamXSD = _XSDList.get (multiscriptPatchFileFormat);
		        			}
		        			if (fileInputStreamXSD == null) {
		        				// Thrown outside the inner try, so it skips the catch of Exception
		        				// and is wrapped by the MultiscriptPatchException catch of this
		        				// block.
		        				throw new MultiscriptPatchException ("XSD fileStream not defined !");
		        			}
		        			
		        			logMessage (4, "Initialize XSD component ...");
		        			String uriXMLSchema = "http://www.w3.org/2001/XMLSchema";
		        			try {
			        			// The XSD stream is read only when this format has no compiled
			        			// Schema yet. If newSchema throws, nothing is cached, and the next
			        			// validating load compiles from the same stream object again.
			        			Schema schema = _schemaList.get (multiscriptPatchFileFormat);
			        			if (schema == null) {
			        				SchemaFactory schemaFactory = SchemaFactory.newInstance (uriXMLSchema);
			        				schema = schemaFactory.newSchema (new StreamSource (fileInputStreamXSD));
			        				_schemaList.put (multiscriptPatchFileFormat, schema);
			        			}
			                    // A new Validator is made on each call, while the compiled Schema
			                    // is shared through the cache.
			                    Validator validator = schema.newValidator ();
			                    
			                    try {
			                    	logMessage (4, "Do XML verification with XSD ...");
			                        // Validates the DOM already in memory, so the patch stream is
			                        // not read a second time.
			                        validator.validate (new DOMSource (document));
			                        logMessage (4, "XML validated");
			                    } catch (SAXException exception) {
			                    	logMessage (5, "XML file is not compliant with XSD : " + exception.getMessage ());
			                    	throw new MultiscriptPatchFileFormatException ("XML file is not compliant with XSD", exception);
			                    }
		        			} 
		        			catch (Exception exception) {
		        				logMessage (5, "Unable to initialize XSD component => XML file not verified with XSD, Exception=" + exception.getMessage ());
		        				throw new MultiscriptPatchFileFormatException ("Unable to verify XML file with XSD", exception);
		        			}
                		}
                		catch (MultiscriptPatchException exception) {
                			logMessage (5, "XML multiscript verification MultiscriptPatchException : " +  exception.getMessage ());
                			throw new MultiscriptPatchFileFormatException (" XML multiscript verification MultiscriptPatchException", exception);
                		}
                	}
            		
            		// Use the specific multiscript class to extract the script according to the format
            		try {
	        			// UNKNOWN_FORMAT cannot reach this switch, because the header check has
	        			// already thrown for it.
	        			switch (multiscriptPatchFileFormat) {
	        				case FORMAT_1_1:
	        				{
	        					logMessage (4, "Using MultiscriptPatchFileFormat1X component to manage XML multiscript");
	        					MultiscriptPatchFileFormat1X xmlMultiscriptFormat1X = new MultiscriptPatchFileFormat1X ();
	        					// The system call is set before extractScript so the extractor has
	        					// it during extraction.
	        					xmlMultiscriptFormat1X.setMultiscriptPatchSystemCall (_multiscriptPatchSystemCall);
	        					// The extractor gets the logger, the parsed DOM, the format
	        					// constant matching this case and the version read from the root.
	        					multiscriptPach  = xmlMultiscriptFormat1X.extractScript (_multiscriptLogger, document, MultiscriptPatchFileFormat.FORMAT_1_1, multiscriptPatchFileVersion);
	        					break;
	        				}
	        				case FORMAT_1_2:
	        				{
	        					logMessage (4, "Using MultiscriptPatchFileFormat1_2 component to manage XML multiscript");
	        					MultiscriptPatchFileFormat1_2 xmlMultiscriptFormat = new MultiscriptPatchFileFormat1_2 ();
	        					xmlMultiscriptFormat.setMultiscriptPatchSystemCall (_multiscriptPatchSystemCall);
	        					multiscriptPach  = xmlMultiscriptFormat.extractScript (_multiscriptLogger, document, MultiscriptPatchFileFormat.FORMAT_1_2, multiscriptPatchFileVersion);
	        					break;
	        				}
	        				// Any other recognised format returns the empty MultiscriptPatch
	        				// created at the start of load.
	        				default:
	        				 break;
	        			}
	        			
	        			return multiscriptPach;
            		}
            		catch (MultiscriptPatchException exception) {
            			logMessage ( 5, "Unable to load successfully XML multiscript file : " + exception.getMessage ());
            			throw new MultiscriptPatchFileFormatException ("Unable to load successfully XML multiscript file", exception);
            		}
            } 
            catch (SAXException sax) {
        	   sax.printStackTrace ();
        	   logMessage ( 5, "Unable to load XML multiscript file (SAXException) : " + sax.getMessage ());
        	   throw new MultiscriptPatchFileFormatException ("Unable to load XML multiscript file (SAXException)", sax);
           } 
           catch (IOException io) {
        	   io.printStackTrace ();
        	   logMessage ( 5, "Unable to load XML multiscript file (IOException) : " + io.getMessage ());
        	   throw new MultiscriptPatchFileFormatException ("Unable to load XML multiscript file (IOException)", io);
           } 
        } 
        catch (ParserConfigurationException pce) {
        	pce.printStackTrace ();
        	logMessage ( 5, "Unable to load XML multiscript file (ParserConfigurationException) : " + pce.getMessage ());
 	   		throw new MultiscriptPatchFileFormatException ("Unable to load XML multiscript file (ParserConfigurationException)", pce);
        }
    }
	
	/**
	 * Turns off external general and parameter entity resolution for documents parsed through this
	 * factory. setFeature throws ParserConfigurationException for a feature the implementation
	 * lacks. Each such failure is ignored on its own, so the other feature is still tried and
	 * parsing goes ahead with that parser's default for the missing one.
	 */
	private static void disableExternalEntities (DocumentBuilderFactory factory) {
		String[] features = {
			"http://xml.org/sax/features/external-general-entities",
			"http://xml.org/sax/features/external-parameter-entities"
		};
		for (String feature : features) {
			try {
				factory.setFeature (feature, false);
			} catch (ParserConfigurationException exception) {
				// Feature not supported by this parser implementation
			}
		}
	}
	
	/**
	 * Reads the root element's format attribute through the inherited getNodeAttribute and maps it
	 * with MultiscriptPatchFileFormatHelper. An absent attribute gives UNKNOWN_FORMAT without
	 * calling the helper.
	 */
	private  MultiscriptPatchFileFormat extractMultiscriptFileFormat (Document document) {
        MultiscriptPatchFileFormat multiscriptFileFormat = MultiscriptPatchFileFormat.UNKNOWN_FORMAT;

		Element    xmlRootElement;
        xmlRootElement = document.getDocumentElement ();
        logMessage ( 4, "XML root element:" + xmlRootElement.getNodeName ());
        
        String xmlFileFormat = getNodeAttribute (xmlRootElement, "format");
        logMessage (4, "XML MULTISCRIPT Format:" + (xmlFileFormat != null ? xmlFileFormat : "null"));
        
        if (xmlFileFormat != null) {
	        multiscriptFileFormat = MultiscriptPatchFileFormatHelper.getMultiscriptFileFormat (xmlFileFormat);
        }
        return multiscriptFileFormat;
	}
	
	/**
	 * Returns the root's version attribute as read, or null when getNodeAttribute finds none,
	 * which load rejects.
	 */
	private  String extractMultiscriptPatchFileVersion (Document document) {
        String multiscriptFileVersion = null;

		Element    xmlRootElement;
        xmlRootElement = document.getDocumentElement ();
        logMessage (4, "XML root element:" + xmlRootElement.getNodeName ());
        multiscriptFileVersion = getNodeAttribute (xmlRootElement, "version");
        logMessage ( 4, "XML MULTISCRIPT Version:" + (multiscriptFileVersion != null ? multiscriptFileVersion : "null"));
        return multiscriptFileVersion;
	}
	
	/**
	 * The null check lets the loader run without a logger; load uses priority 4 for progress and 5
	 * for failures.
	 */
	private void logMessage (int priority,  String msg) {
		if (_multiscriptLogger != null) {
			_multiscriptLogger.write (priority, msg);
		}
	}
}
