/*
 * Process-wide holder of the current document. loadDocument parses the folder's XML through a SAX
 * handler and records both the folder and the resulting model. Other classes, such as
 * LayoutContainer, read that model back through the shared instance.
 */
package com.ralvavan.dp.reader.controller;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.parser.AVEDocumentParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

/**
 * Holds the open document and the folder it was read from.
 */
public class AVEDocumentController {

    /**
     * The document inside an issue folder.
     */
    public static final String DOCUMENT_FILE_NAME = "document.xml";

    private static AVEDocumentController _documentController;

    private AVEDocument _currentDocument;
    private String _documentPath;

    /**
     * Created on the first call and kept in a static field from then on.
     */
    public static AVEDocumentController getDocumentController() {
        if (_documentController == null) {
            _documentController = new AVEDocumentController();
        }
        return _documentController;
    }

    public AVEDocument getCurrentDocument() {
        return _currentDocument;
    }

    public String getDocumentPath() {
        return _documentPath;
    }

    /**
     * Reads documentPath/document.xml and makes it the current document.
     */
    public AVEDocument loadDocument(String documentPath) throws Exception {
        AVEDocumentParser parser = new AVEDocumentParser();
        InputStream in = new FileInputStream(new File(documentPath, DOCUMENT_FILE_NAME));
        // The stream is closed whether or not parsing succeeds; parse errors reach the caller.
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(in, parser);
        } finally {
            in.close();
        }
        // The path and document are replaced only after a successful parse, so a failed load
        // leaves the previous document current.
        _documentPath = documentPath;
        _currentDocument = parser.getDocument();
        return _currentDocument;
    }
}
