/*
 * Names one source file and how to reach it. The parser sets both fields, and _type stays File
 * when the element has no type attribute.
 */
package com.ralvavan.dp.reader.model;

import java.io.Serializable;

/**
 * A file of the document folder (File, Folder) or an absolute address (URL).
 */
@SuppressWarnings("serial")
public class FileSource implements Serializable {

    private String _fileName;
    private Constants.FileSourceType _type = Constants.FileSourceType.File;

    public String getFileName() {
        return _fileName;
    }

    public Constants.FileSourceType getType() {
        return _type;
    }
}
