package com.welrotec.handsetdev.se.script;

import com.welrotec.handsetdev.se.core.ESIMPatchScriptException;
import com.welrotec.handsetdev.se.core.ILogPatcher;
import com.welrotec.handsetdev.se.script.extension.ESIMXMLPatchScriptInvalidFileException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.XMLConstants;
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

/**
 * The {@code ESIMPatchScriptLoader} class is used to
 * load and store informations from a script
 */
public class ESIMPatchScriptLoader
    extends AbstractESIMPatcherXMLScriptFormat
{
    // ----------------------------------------------------------------------------------------------------------------
    // - Field(s)
    // ----------------------------------------------------------------------------------------------------------------
    private HashMap<ESIMPatchScriptFileFormat, FileInputStream> _XSDList = new HashMap<>();
    private HashMap<ESIMPatchScriptFileFormat, Schema> _schemaList = new HashMap<>();
    /**
     * Used without null checks in loadXMLPatch and extractFileFormat, so the constructor must
     * receive a non-null logger.
     */
    private ILogPatcher _logPatcher = null;

    // If "usingDefaultW3CXSDConfiguration" is false, then Alternative XSD library will be used
    private boolean _usingDefaultW3CXSDConfiguration = true;

    // ----------------------------------------------------------------------------------------------------------------
    // - Constructor / Destructor
    // ----------------------------------------------------------------------------------------------------------------
    /**
     * @brief {@brief Construct class}
     * @param logPatcher : ILogPatcher
     */
    public ESIMPatchScriptLoader(ILogPatcher logPatcher)
    {
        _logPatcher = logPatcher;
    }

    // ----------------------------------------------------------------------------------------------------------------
    // - Methods
    // ----------------------------------------------------------------------------------------------------------------
    /**
     * @brief {@brief Set XSD File}
     * @param scriptFileFormat : Format Version
     * @param fileInputStreamXSD : FileInputStream of XSD file
     * @return {@link void}
     */
    public void setXSDFile(ESIMPatchScriptFileFormat scriptFileFormat,
                            FileInputStream fileInputStreamXSD)
    {
        // One stream is kept per format, and setting the same format again replaces the earlier
        // stream. The schema read from it is kept for later validating loads.
        _XSDList.put(scriptFileFormat, fileInputStreamXSD);
        _schemaList.remove(scriptFileFormat);
    }

    /**
     * @brief {@brief This method set the mode to use in XSD verifier}
     * @param usingDefaultW3CXSDConfiguration : "true" to use the default W3C schema factory
     */
    public void setUsingDefaultW3CXSDConfiguration(
                final boolean usingDefaultW3CXSDConfiguration)
    {
        _usingDefaultW3CXSDConfiguration = usingDefaultW3CXSDConfiguration;
    }

    /**
     * @brief {@brief Load Script into component}
     * @param inputStreamXML : XML patch InputStream
     * @param usingXSD : set to true to verify XML with XSD (NB : XSD need to be set once previously)
     * @return ESIMPatchScript
     */
    public ESIMPatchScript loadXMLPatch(InputStream inputStreamXML,
                                        boolean usingXSD)
            throws ESIMPatchScriptException,
                    IOException,
                    ParserConfigurationException
    {
        // Stays null and is returned as is when inputStreamXML is null.
        ESIMPatchScript eSIMPatchScript = null;
        _logPatcher.writeInfo("ESIMPatcherLoader::loadXMLPatch()");

        if(inputStreamXML != null){
            _logPatcher.writeInfo("Initialize XML components");

            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities when the parser supports it
            try{
                // A factory that cannot support these features throws
                // ParserConfigurationException. That is ignored, so scripts still load with the
                // factory's default entity handling.
                documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }catch(ParserConfigurationException ignored){
            }
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

            ESIMPatchScriptFileFormat format = ESIMPatchScriptFileFormat.UNKNOWN_FORMAT;

            try{
                _logPatcher.writeInfo("Loading XML patch ...");
                // Parse errors arrive as SAXException and are wrapped into
                // ESIMPatchScriptException below. IOException from reading passes through
                // unchanged.
                Document document = documentBuilder.parse(inputStreamXML);

                ESIMPatchScriptFileFormat xmlFileFormat;
                try{
                    // Any failure while reading the root format attribute becomes an invalid-file
                    // exception.
                    xmlFileFormat = extractFileFormat(document);
                    _logPatcher.writeInfo("XML Script Format used : " + xmlFileFormat);
                }catch(Exception exception){
                    throw new ESIMXMLPatchScriptInvalidFileException("Unable to detect XML file format", exception);
                }

                // Check XML format
                if((xmlFileFormat == ESIMPatchScriptFileFormat.UNKNOWN_FORMAT)){
                    // A missing format attribute and an unlisted value both end here, before any
                    // XSD check.
                    String emsg = "Unknown or unsupported XML Script format !";
                    throw new ESIMXMLPatchScriptInvalidFileException(emsg);
                }

                if(usingXSD){
                    _logPatcher.writeInfo("Need to verify XML patch ...");

                    // The XSD is chosen by the detected format, so format detection must run
                    // before validation.
                    FileInputStream fileInputStreamXSD = null;
                    if(_XSDList.containsKey(xmlFileFormat)){
                        fileInputStreamXSD = _XSDList.get(xmlFileFormat);
                    }

                    if(fileInputStreamXSD != null){
                        _logPatcher.writeInfo("Initialize XSD component ...");

                        // Check if using standard XSD Library
                        String uriXMLSchema = XMLConstants.W3C_XML_SCHEMA_NS_URI;

                        // Both modes ask for the W3C schema language. newInstance takes an
                        // alternative factory from the JAXP configuration when one is set there
                        // (jaxp.properties entry http\://www.w3.org/2001/XMLSchema=<factory class>).

                        try{
                            SchemaFactory schemaFactory = SchemaFactory.newInstance(uriXMLSchema);

                            Schema schema = _schemaList.get(xmlFileFormat);
                            if(schema == null){
                                schema = schemaFactory.newSchema(new StreamSource(fileInputStreamXSD));
                                _schemaList.put(xmlFileFormat, schema);
                            }

                            // Need to create a new Validator that check XML file (with xsd)
                            Validator validator = schema.newValidator();

                            // Validation runs on the parsed DOM, so the XML input stream is not
                            // read a second time.
                            try{
                                _logPatcher.writeInfo("Do XML verification with XSD ...");

                                // Check XML regarding the XSD file requirement
                                validator.validate(new DOMSource(document));
                                _logPatcher.writeInfo("XML validated");
                            }catch(SAXException saxException){
                                _logPatcher.writeWarning("XML file is not compliant with XSD : " + saxException.getMessage());
                                throw new ESIMXMLPatchScriptInvalidFileException("XML file is not compliant with XSD", saxException);
                            }
                        }catch(Exception exception){
                            // This catch also receives the non-compliance exception thrown just
                            // above. A validation failure is therefore logged twice and rethrown
                            // wrapped with the message "Unable to verify XML file with XSD".
                            _logPatcher.writeWarning("Unable to initialize XSD component => XML file not verified with XSD, Exception=" + exception.getMessage());
                            throw new ESIMXMLPatchScriptInvalidFileException("Unable to verify XML file with XSD", exception);
                        }
                    }else{
                        // Asking for XSD validation without a stream registered for this format
                        // fails instead of skipping the check.
                        throw new ESIMPatchScriptException("XSD fileStream not defined !");
                    }
                }

                // Formats 1.0, 1.0.1 and 1.0.2 share one extractor, and 2.0 uses another.
                switch(xmlFileFormat){
                    case FORMAT_1_0:
                    case FORMAT_1_0_1:
                    case FORMAT_1_0_2:
                    {
                        _logPatcher.writeInfo("Using ESIMPatcherXMLScriptFormat1X component to manage XML script");
                        ESIMPatcherXMLScriptFormat1X xmlScriptFormat1X = new ESIMPatcherXMLScriptFormat1X();
                        eSIMPatchScript = xmlScriptFormat1X.extractScript(_logPatcher, document);
                        break;
                    }
                    case FORMAT_2_0:
                    {
                        _logPatcher.writeInfo("Using ESIMPatcherXMLScriptFormat2X component to manage XML script");
                        ESIMPatcherXMLScriptFormat2X xmlScriptFormat2X = new ESIMPatcherXMLScriptFormat2X();
                        eSIMPatchScript = xmlScriptFormat2X.extractScript(_logPatcher, document);
                        break;
                    }
                    // UNKNOWN_FORMAT is rejected earlier, so this is reached only by a format
                    // value not listed above.
                    default:
                    {
                        String errorMessage = "XML script format not supported !";
                        throw new ESIMXMLPatchScriptInvalidFileException(errorMessage);
                    }
                }
            }catch(SAXException saxException){
                _logPatcher.writeWarning("SAXException detected : " + saxException.getMessage());
                throw new ESIMPatchScriptException("Exception detected when loading XML file", saxException);
            }
        }

        return(eSIMPatchScript);
    }

    // ----------------------------------------------------------------------------------------------------------------
    // - Internal Methods
    // ----------------------------------------------------------------------------------------------------------------
    /**
     * @brief {@brief Extract ESIMPatchScriptFileFormat Version from XML file}
     * @param document : XML document model
     * @return ESIMPatchScriptFileFormat
     */
    private ESIMPatchScriptFileFormat extractFileFormat(Document document)
    {
        // Returned when the root element has no "format" attribute.
        ESIMPatchScriptFileFormat scriptFileFormat = ESIMPatchScriptFileFormat.UNKNOWN_FORMAT;

        Element xmlRootElement = document.getDocumentElement();
        _logPatcher.writeInfo("XML root element:" + xmlRootElement.getNodeName());

        String xmlFormatVersion;
        // Only the root element is read. An empty attribute value maps to UNKNOWN_FORMAT.
        xmlFormatVersion = getNodeAttribute(xmlRootElement, "format");
        _logPatcher.writeInfo("xmlFormatVersion:" + ((xmlFormatVersion != null) ? xmlFormatVersion : "null"));

        if(xmlFormatVersion != null){
            scriptFileFormat = ESIMPatchScriptFileFormatHelper.getESIMPatchScriptFileFormat(xmlFormatVersion);
        }

        return(scriptFileFormat);
    }
}
