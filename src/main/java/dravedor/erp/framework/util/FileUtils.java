/*
 * Reads an XML file into a dom4j Document with a new SAXReader on each call. Parse or read
 * failures come back as an ERPException.
 */
package dravedor.erp.framework.util;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

/**
 * 文件工具
 */
public class FileUtils {

    /**
     * Read errors come out unchecked, since the callers catch no checked exception.
     */
    public static Document readFileToDocument(File file) {
        try {
            return new SAXReader().read(file);
        } catch (DocumentException e) {
            // The message names the file path so the caller can tell which file failed. The type
            // is ERROR, unlike the WARN used for login failures.
            ERPException exception = new ERPException(ERPExceptionType.ERROR, String.format("读取XML文件错误：%s", file.getPath()));
            // The DocumentException is kept as the cause, so the parser's own message and position
            // are not lost.
            exception.initCause(e);
            throw exception;
        }
    }
}
