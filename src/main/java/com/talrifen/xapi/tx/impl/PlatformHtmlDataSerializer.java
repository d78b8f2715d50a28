/*
 * Renders a PlatformData object as an XHTML page with a date line, a table of variables and, for
 * each data set, a table of its columns and a table of its rows. The OutputStream overload wraps
 * the stream in a writer for the given charset, and the Writer overload calls write(Writer,
 * PlatformData, String). That method emits the doctype and html tag, the head (meta, title, style,
 * script), the body and the closing tag in that order, then flushes. Every line goes through
 * write(Writer, String, int), which adds the tab indent and the platform line separator. An
 * IOException along the way is rethrown as PlatformException.
 */
package com.talrifen.xapi.tx.impl;

import com.talrifen.xapi.data.ColumnHeader;
import com.talrifen.xapi.data.ConstantColumnHeader;
import com.talrifen.xapi.data.DataSet;
import com.talrifen.xapi.data.DataSetList;
import com.talrifen.xapi.data.DataTypes;
import com.talrifen.xapi.data.PlatformData;
import com.talrifen.xapi.data.Variable;
import com.talrifen.xapi.data.VariableList;
import com.talrifen.xapi.tx.DataSerializer;
import com.talrifen.xapi.tx.DataTypeChanger;
import com.talrifen.xapi.tx.PlatformException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps no state between calls besides the logger, so one instance can serialize any number of
 * documents.
 */
public class PlatformHtmlDataSerializer implements DataSerializer
{
	private Log log = LogFactory.getLog(PlatformHtmlDataSerializer.class);
    /**
     * Line endings follow the JVM's line.separator property, so output differs between platforms.
     */
    private final static String NL = System.getProperty("line.separator");
    /**
     * Entry n holds n tabs; write uses this table only for indents 1 to 5.
     */
    private final static String[] TABS = {"", "\t", "\t\t", "\t\t\t", "\t\t\t\t", "\t\t\t\t\t"};
    
    private final static String DOC_TYPE = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">";
    private final static String XML_NS = "http://www.w3.org/1999/xhtml";
    /**
     * The comment and CDATA markers let the stylesheet pass both an XML and an HTML parser; the
     * tr.odd rule colors the rows that the writer methods mark as odd.
     */
    private final static String[] STYLE = {
    	"<style type=\"text/css\">",
    	"<!--/*--><![CDATA[/*><!--*/",    	
    	"body {",
    	TABS[1] + "font-family:Verdana, Helvetica, sans-serif;",
    	"}",
    	"table, tr, th, td {",
    	TABS[1] + "margin:0;",
    	TABS[1] + "padding:0;",
    	TABS[1] + "border:0;",
    	TABS[1] + "outline:0;",
    	TABS[1] + "vertical-align:baseline;",
    	"}",
    	"table {",
    	TABS[1] + "border-collapse:collapse;",
    	TABS[1] + "border-spacing:0;",
    	TABS[1] + "empty-cells:show;",
    	TABS[1] + "border:1px solid #bbb;",    	
    	TABS[1] + "margin:0.5em 0.25em;",
        "}",
        "th, td {",
        TABS[1] + "padding:0.25em 0.5em;",
        "}",
        "th {",
        TABS[1] + "border:1px solid #bbb;",
        TABS[1] + "background-color:#d7d7d7;",
        "}",
        "td {",
        TABS[1] + "border:1px solid #bbb;",
        "}",
        "tr.odd td {",
        TABS[1] + "background-color:#eee;",
        "}",
        "/*]]>*/-->",
    	"</style>"
    };
    /**
     * Defines the init() function that the body's onload attribute calls; its body is an empty
     * statement.
     */
    private final static String[] JAVA_SCRIPT = {
    	"<script type=\"text/javascript\">",
    	"<!--//--><![CDATA[//><!--",
    	"function init() {",
    	TABS[1] + ";",
    	"}",
    	"//--><!]]>",
    	"</script>"
    };

    /**
     * Every property is ignored, so this serializer has nothing to configure.
     */
    public void setProperty(String name, Object value) {
    }

    public void writeData(OutputStream output, PlatformData data, DataTypeChanger changer, String charset) throws PlatformException
    {
    	if(log.isDebugEnabled()) {
    		try {
    			// The charset is URL-encoded only for the log text; UTF-8 is always supported by
    			// Java, so the catch is not expected to run.
    			log.debug("Writing data: this=" + this + ", charset=" + (charset == null ? null : URLEncoder.encode(charset, "UTF-8")));
    		} catch(UnsupportedEncodingException ignore) {
    		}
    	}
    	// An unknown charset name is turned into a PlatformException. A null charset writes in the
    	// platform default, as writeMeta accepts null.
    	try {
    		// The wrapping writer is not closed here; the final flush in write pushes its buffered
    		// characters into output and leaves the stream open for the caller.
    		writeData(charset == null ? new OutputStreamWriter(output) : new OutputStreamWriter(output, charset), data, changer, charset);
    	} catch(UnsupportedEncodingException e) {
    		if(log.isErrorEnabled()) {
    			try {
    				log.error("Unsupported charset: " + (charset == null ? null : URLEncoder.encode(charset, "UTF-8")), e);
    			} catch(UnsupportedEncodingException ignore) {
    			}
    		}
    		throw new PlatformException("Unsupported charset: " + charset, e);
    	}
    }
    
    public void writeData(Writer writer, PlatformData data, DataTypeChanger changer, String charset) throws PlatformException
    {
    	if(log.isDebugEnabled()) {
    		try {
    			log.debug("Writing data: this=" + this + ", charset=" + (charset == null ? null : URLEncoder.encode(charset, "UTF-8")));
    		} catch(UnsupportedEncodingException ignore) {
    		}
    	}
    	// Used only to label error messages.
    	String contentType = "PlatformHtml";
    	try {
    		// Any IOException from the writer, at any point of the document, becomes a
    		// PlatformException with the original as cause.
    		write(writer, data, charset);
    	} catch(IOException e) {
    		if(log.isErrorEnabled()) {
    			log.error("Could not serialize: contentType=" + contentType, e);
    		}
    		throw new PlatformException("Could not serialize: contentType=" + contentType, e);
    	}
    }
    
    protected void write(Writer writer, PlatformData data, String charset) throws IOException
    {
    	// Starts at zero, so the doctype, html, head and body tags are not indented.
    	int indent = 0;
    	
    	writeHeader(writer, charset, indent);
		writeHtmlHead(writer, data, charset, indent);
		writeHtmlBody(writer, data, charset, indent);
		writeFooter(writer, charset, indent);
		
		// Needed because an OutputStreamWriter buffers; without it the tail of the page could stay
		// unwritten.
		writer.flush();
    }
    
    protected void writeHeader(Writer writer, String charset, int indent) throws IOException
    {
    	// The doctype must come before the html element, so the header is written first.
    	write(writer, DOC_TYPE, indent);
    	write(writer, "<html xmlns=\"" + XML_NS + "\" xml:lang=\"en\" lang=\"en\">", indent);
    }
    
    protected void writeFooter(Writer writer, String charset, int indent) throws IOException
    {
    	write(writer, "</html>", indent);
    }
    
    protected void writeHtmlHead(Writer writer, PlatformData data, String charset, int indent) throws IOException
    {
    	write(writer, "<head>", indent);    	
    	writeMeta(writer, charset, indent);    	
    	writeTitle(writer, data, indent);
    	writeStyle(writer, indent);
    	writeJavaScript(writer, indent);    	
    	write(writer, "</head>", indent);    	
    }
    
    protected void writeMeta(Writer writer, String charset, int indent) throws IOException
    {    	
    	// With no charset the meta tag carries only the media type, which matches the
    	// platform-default writer chosen in writeData.
    	if(charset == null) {
    		write(writer, "<meta http-equiv=\"Content-Type\" content=\"text/html\" />", indent);    	    	
    	} else {
    		write(writer, "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=" + charset + "\" />", indent);    	
    	}
    }
    
    protected void writeTitle(Writer writer, PlatformData data, int indent) throws IOException
    {
    	// The title is data.toString() with markup characters escaped, so data must not be null.
    	write(writer, "<title>" + escape(data.toString()) + "</title>", indent);
    }
    
    protected void writeStyle(Writer writer, int indent) throws IOException
    {
    	for(int i = 0, n = STYLE.length; i < n; i++) {
    		write(writer, STYLE[i], indent);
    	}
    }
    
    protected void writeJavaScript(Writer writer, int indent) throws IOException
    {
    	for(int i = 0, n = JAVA_SCRIPT.length; i < n; i++) {
    		write(writer, JAVA_SCRIPT[i], indent);
    	}
    }
    
    protected void writeHtmlBody(Writer writer, PlatformData data, String charset, int indent) throws IOException
    {
    	// onload calls the init() function emitted by writeJavaScript in the head.
    	write(writer, "<body onload=\"init()\">", indent);
    	writeDate(writer, indent);
    	writeLine(writer, indent);    	    	
    	writeVariableList(writer, data.getVariableList(), indent);    	
    	writeLine(writer, indent);
    	writeDataSetList(writer, data.getDataSetList(), indent);
    	write(writer, "</body>", indent);
    }
    
    protected void writeDate(Writer writer, int indent) throws IOException
    {
    	// Date.toString uses the JVM default time zone, and the line changes on every call, so two
    	// renderings of the same data differ.
    	write(writer, "<p>Date: " + new Date() + "</p>", indent);
    }
    
    protected void writeLine(Writer writer, int indent) throws IOException
    {
    	write(writer, "<hr />", indent);
    }
    
    protected void writeVariableList(Writer writer, VariableList list, int indent) throws IOException
    {
    	// data.getVariableList() must not be null, since size() is called on it directly.
    	int variableCount = list.size();
    	if(log.isDebugEnabled()) {
    		log.debug("Writing VariableList: count=" + variableCount);
    	}
    	write(writer, "<p>" + "Variable count=" + variableCount + "</p>", indent);    	
    	// Post-increment writes the table tag at the current depth and nests what follows; from
    	// indent 0, the table is at 0, the row at 1 and the header cells at 2.
    	write(writer, "<table>", indent++);
    	write(writer, "<tr>", indent++);
    	write(writer, "<th>Index</th>", indent);
    	write(writer, "<th>Name</th>", indent);
    	write(writer, "<th>DataType</th>", indent);
    	write(writer, "<th>Value</th>", indent);
    	// Returns the closing row tag to the opening row's depth, and the decrement below does the
    	// same for the table.
    	indent--;
    	write(writer, "</tr>", indent);
    	for(int i = 0; i < variableCount; i++) {
    		writeVariable(writer, i, list.get(i), indent);
    	}
    	indent--;
    	write(writer, "</table>", indent);
    }
    
    protected void writeVariable(Writer writer, int i /*index*/, Variable v /*variable*/, int indent) throws IOException
    {
    	String name = v.getName();
    	String type = DataTypes.toStringType(v.getType());
    	String value = v.getString();
    	
    	// Rows 1, 3, 5 and so on get the odd class that the stylesheet shades; row 0 stays plain.
    	if(i % 2 == 1) {
    		write(writer, "<tr class=\"odd\">", indent++);
    	} else {
    		write(writer, "<tr>", indent++);
    	}    	
    	write(writer, "<td>" + i + "</td>", indent);
    	write(writer, "<td>" + escape(name) + "</td>", indent);
    	// The type name from DataTypes is written as is, unlike the name and value.
    	write(writer, "<td>" + type + "</td>", indent);
    	write(writer, "<td>" + escape(value) + "</td>", indent);
    	indent--;
    	write(writer, "</tr>", indent);
    }
    
    protected void writeDataSetList(Writer writer, DataSetList list, int indent) throws IOException
    {
    	int count = list.size();
    	if(log.isDebugEnabled()) {
    		log.debug("Writing DataSetList: count=" + count);
    	}
    	write(writer, "<p>" + "DataSet count=" + count + "</p>", indent);    	    	    	
    	// A horizontal rule precedes each data set; with zero data sets only the count paragraph
    	// is written.
    	for(int i = 0; i < count; i++) {
    		writeLine(writer, indent);
    		writeDataSet(writer, i, list.get(i), indent);
    	}
    }
    
    protected void writeDataSet(Writer writer, int idx, DataSet ds, int indent) throws IOException
    {
    	String name = ds.getName();    	
    	String alias = ds.getAlias();    	
    	if(log.isDebugEnabled()) {
    		log.debug("Writing DataSet: " + "name=" + (name == null ? null : URLEncoder.encode(name, "UTF-8")) + ", " + "alias=" + (alias == null ? null : URLEncoder.encode(alias, "UTF-8")) + ", " + "columnCount=" + ds.getColumnCount() + ", " + "rowCount=" + ds.getRowCount() + ", " + "removedRowCount=" + ds.getRemovedRowCount());
    	}
    	// The heading shows the alias, not the name; a null alias is printed as the text null
    	// because escape returns null.
    	write(writer, "<p>" + "DataSet index=" + idx + ", name=" + escape(alias) + "</p>", indent);    	    	
    	writeColumns(writer, ds, indent);
    	writeRows(writer, ds, indent);
    }
    
    protected void writeColumns(Writer writer, DataSet ds, int indent) throws IOException
    {
    	int columnCount = ds.getColumnCount();
    	write(writer, "<p>" + "Header column=" + columnCount + "</p>", indent);
    	// Here the table tag is written without nesting, so the table and its header row share one
    	// indent.
    	write(writer, "<table>", indent);
    	write(writer, "<tr>", indent++);    	
    	write(writer, "<th>Index</th>", indent);
    	write(writer, "<th>Name</th>", indent);
    	write(writer, "<th>Type</th>", indent);
    	write(writer, "<th>DataType</th>", indent);
    	write(writer, "<th>DataSize</th>", indent);
    	write(writer, "<th>Value</th>", indent);
    	indent--;
    	write(writer, "</tr>", indent);
    	for(int i = 0; i < columnCount; i++) {
    		writeColumnHeader(writer, i, ds, ds.getColumn(i), indent);
    	}
    	write(writer, "</table>", indent);
    }
    
    protected void writeColumnHeader(Writer writer, int index, DataSet ds, ColumnHeader col, int indent) throws IOException
    {
    	String name = col.getName();
    	String type = col.isConstant() ? "constant" : "normal";
    	String dataType = DataTypes.toStringType(col.getDataType());
    	int dataSize = col.getDataSize();
    	// The cast runs only for constant columns; a normal column gets null, which prints as null
    	// in the Value cell.
    	String value = col.isConstant() ? ((ConstantColumnHeader) col).getStringValue(ds) : null;
    	
    	if(index % 2 == 1) {
    		write(writer, "<tr class=\"odd\">", indent++);	
    	} else {
    		write(writer, "<tr>", indent++);    		
    	}
    	write(writer, "<td>" + index + "</td>", indent);
    	write(writer, "<td>" + escape(name) + "</td>", indent);
    	write(writer, "<td>" + type + "</td>", indent);
    	write(writer, "<td>" + dataType + "</td>", indent);
    	write(writer, "<td>" + dataSize + "</td>", indent);
    	write(writer, "<td>" + escape(value) + "</td>", indent);
    	indent--;
    	write(writer, "</tr>", indent);
    }
    
    protected void writeRows(Writer writer, DataSet ds, int indent) throws IOException
    {
    	int columnCount = ds.getColumnCount();
    	int rowCount = ds.getRowCount();
    	if(log.isDebugEnabled()) {
    		log.debug("Writing rows: columnCount=" + columnCount + ", rowCount=" + rowCount);
    	}
    	write(writer, "<p>" + "Data row=" + rowCount + "</p>", indent);
    	write(writer, "<table>", indent++);
    	// The data set's getter index checking is switched off while rows are read, and switched
    	// back on only if it was on before.
    	boolean checkingGetterDataIndex = ds.isCheckingGetterDataIndex();
    	if(checkingGetterDataIndex) {
    		ds.setCheckingGetterDataIndex(false);
    	}
    	// The header row uses -1 for both stripe and row index; in Java -1 % 2 is -1, so the
    	// header never gets the odd class.
    	writeRow(writer, -1, ds, -1, indent);
    	for(int i = 0; i < rowCount; i++) {
    		writeRow(writer, i, ds, i, indent);
    	}
    	if(checkingGetterDataIndex) {
    		ds.setCheckingGetterDataIndex(true);
    	}
    	indent--;
    	write(writer, "</table>", indent);
    }
    
    /**
     * i picks the stripe class and rowIndex picks the data; a rowIndex of -1 turns the row into
     * column headings.
     */
    protected void writeRow(Writer writer, int i, DataSet ds, int rowIndex, int indent) throws IOException
    {
    	
    	if(i % 2 == 1) {
    		write(writer, "<tr class=\"odd\">", indent);	
    	} else {
    		write(writer, "<tr>", indent);    		
    	}

    	int columnCount = ds.getColumnCount();
    	for(int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
    		ColumnHeader col = ds.getColumn(columnIndex);
    		// Constant columns are skipped in both heading and data rows, so cells stay aligned;
    		// their values appear in the column table instead.
    		if(col.isConstant()) {
    			continue;
    		}
    		if(rowIndex == -1) {
    			write(writer, "<th>" + escape(col.getName()) + "</th>", indent);
    		} else {
    			// A null cell value is written as the text null, because escape(null) returns
    			// null.
    			write(writer, "<td>" + escape(ds.getString(rowIndex, columnIndex)) + "</td>", indent);
    		}
    	}
    	write(writer, "</tr>", indent);
    }
    
	/**
	 * Indent must not be negative, since a negative value reaches the TABS lookup and throws; 0
	 * writes no prefix, 1 to 5 write one TABS entry, and 7 writes seven single tabs in the loop.
	 */
	protected void write(Writer writer, String line, int indent) throws IOException
	{
		if(indent == 0) {
			writer.write(line);
			writer.write(NL);
		} else if(indent < 6) {
			writer.write(TABS[indent]);
			writer.write(line);
			writer.write(NL);
		} else {
			for(int i = 0; i < indent; i++) {
				writer.write(TABS[1]);
			}
			writer.write(line);
			writer.write(NL);
		}
	}
	
	// Escapes markup characters so data values are shown as text; null stays null.
	private static String escape(String text)
	{
		if(text == null) {
			return null;
		}
		// Sized to the input, growing only when entities are added; for example "a<b" becomes
		// "a&lt;b", while apostrophes pass through unchanged.
		StringBuffer buffer = new StringBuffer(text.length());
		for(int i = 0, n = text.length(); i < n; i++) {
			char c = text.charAt(i);
			switch(c) {
			case '&': buffer.append("&amp;"); break;
			case '<': buffer.append("&lt;"); break;
			case '>': buffer.append("&gt;"); break;
			case '"': buffer.append("&quot;"); break;
			default: buffer.append(c);
			}
		}
		return buffer.toString();
	}
}
