// Stand-in for the webMethods Integration Server's IDataXMLCoder, in a plain format of its own:
//   <IDataXMLCoder version="1.0"><record> ... </record></IDataXMLCoder>
// where a record holds named <value> (string), <record>, <array type="value|record|array|object">,
// <object class="java.lang.Integer|...|byte[]"> (text or base64) and <null/> elements.
package com.wm.util.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class IDataXMLCoder
{
	public void encode(OutputStream out, IData data) throws IOException
	{
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<IDataXMLCoder version=\"1.0\">\n");
		write(sb, null, data, 1);
		out.write(sb.append("</IDataXMLCoder>\n").toString().getBytes(StandardCharsets.UTF_8));
	}

	public IData decode(InputStream in) throws IOException
	{
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(in.readAllBytes())).getDocumentElement();
			List<Element> records = children(root);
			return records.isEmpty() ? IDataFactory.create() : (IData) read(records.get(0));
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Cannot decode IData XML: " + e.getMessage(), e);
		}
	}

	public IData readFromFile(File file) throws IOException
	{
		try (InputStream in = new FileInputStream(file)) {
			return decode(in);
		}
	}

	private static void write(StringBuilder sb, String name, Object value, int depth)
	{
		sb.append("  ".repeat(depth));
		String nameAttr = name == null ? "" : " name=\"" + escape(name) + "\"";
		if (value instanceof IDataCodable) {
			value = ((IDataCodable) value).getIData();
		}
		if (value == null) {
			sb.append("<null").append(nameAttr).append("/>\n");
		} else if (value instanceof IData) {
			sb.append("<record").append(nameAttr).append(">\n");
			IDataCursor cursor = ((IData) value).getCursor();
			while (cursor.next()) {
				write(sb, cursor.getKey(), cursor.getValue(), depth + 1);
			}
			sb.append("  ".repeat(depth)).append("</record>\n");
		} else if (value instanceof String) {
			sb.append("<value").append(nameAttr).append(">").append(escape((String) value)).append("</value>\n");
		} else if (value instanceof byte[]) {
			sb.append("<object").append(nameAttr).append(" class=\"byte[]\">").append(Base64.getEncoder().encodeToString((byte[]) value)).append("</object>\n");
		} else if (value.getClass().isArray()) {
			Class<?> component = value.getClass().getComponentType();
			String type = String.class.equals(component) ? "value" : IData.class.isAssignableFrom(component) ? "record" : component.isArray() ? "array" : "object";
			sb.append("<array").append(nameAttr).append(" type=\"").append(type).append("\">\n");
			for (int i = 0; i < Array.getLength(value); i++) {
				write(sb, null, Array.get(value, i), depth + 1);
			}
			sb.append("  ".repeat(depth)).append("</array>\n");
		} else {
			sb.append("<object").append(nameAttr).append(" class=\"").append(value.getClass().getName()).append("\">").append(escape(value.toString())).append("</object>\n");
		}
	}

	private static Object read(Element e)
	{
		String tag = e.getTagName();
		String text = e.getTextContent();
		if ("null".equals(tag)) {
			return null;
		}
		if ("value".equals(tag)) {
			return text;
		}
		if ("record".equals(tag)) {
			IData data = IDataFactory.create();
			IDataCursor cursor = data.getCursor();
			for (Element child : children(e)) {
				cursor.insertAfter(child.getAttribute("name"), read(child));
			}
			return data;
		}
		if ("array".equals(tag)) {
			List<Element> items = children(e);
			String type = e.getAttribute("type");
			Class<?> component = "value".equals(type) ? String.class : "record".equals(type) ? IData.class : Object.class;
			if ("array".equals(type)) {
				component = items.isEmpty() || "value".equals(items.get(0).getAttribute("type")) ? String[].class : Object[].class;
			}
			Object array = Array.newInstance(component, items.size());
			for (int i = 0; i < items.size(); i++) {
				Array.set(array, i, read(items.get(i)));
			}
			return array;
		}
		String type = e.getAttribute("class");
		switch (type) {
		case "byte[]": return Base64.getDecoder().decode(text.trim());
		case "java.lang.Integer": return Integer.valueOf(text);
		case "java.lang.Long": return Long.valueOf(text);
		case "java.lang.Short": return Short.valueOf(text);
		case "java.lang.Byte": return Byte.valueOf(text);
		case "java.lang.Double": return Double.valueOf(text);
		case "java.lang.Float": return Float.valueOf(text);
		case "java.lang.Boolean": return Boolean.valueOf(text);
		case "java.math.BigDecimal": return new BigDecimal(text);
		case "java.math.BigInteger": return new BigInteger(text);
		default: return text;
		}
	}

	private static List<Element> children(Element e)
	{
		List<Element> result = new ArrayList<Element>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				result.add((Element) n);
			}
		}
		return result;
	}

	private static String escape(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
