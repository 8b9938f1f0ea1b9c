// Stand-in for the webMethods Integration Server's IDataJSONCoder: IData to JSON and back.
// Records are objects, arrays are arrays, byte[] is a base64 string; on decoding, an array of
// objects is an IData[], of strings a String[], of string arrays a String[][], else an Object[].
package com.wm.util.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class IDataJSONCoder
{
	public enum JSON_ENCODING { UTF8 }

	private boolean prettyPrint = false;

	public void setPrettyPrint(boolean prettyPrint)
	{
		this.prettyPrint = prettyPrint;
	}

	public void setEncoding(JSON_ENCODING encoding)
	{
	}

	public void encode(OutputStream out, IData data) throws IOException
	{
		out.write(encodeToString(data).getBytes(StandardCharsets.UTF_8));
	}

	public String encodeToString(IData data)
	{
		StringBuilder sb = new StringBuilder();
		write(sb, data, 0);
		return sb.toString();
	}

	public IData decode(InputStream in) throws IOException
	{
		return decodeFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
	}

	public IData decodeFromString(String text) throws IOException
	{
		Parser parser = new Parser(text);
		parser.skip();
		if (parser.pos >= text.length()) {
			return IDataFactory.create();
		}
		Object value = parser.value();
		if (!(value instanceof IData)) {
			throw new IOException("JSON document is not an object");
		}
		return (IData) value;
	}

	private void newline(StringBuilder sb, int depth)
	{
		if (prettyPrint) {
			sb.append('\n');
			for (int i = 0; i < depth; i++) {
				sb.append("  ");
			}
		}
	}

	private void write(StringBuilder sb, Object value, int depth)
	{
		if (value == null) {
			sb.append("null");
		} else if (value instanceof IData) {
			sb.append('{');
			IDataCursor cursor = ((IData) value).getCursor();
			boolean first = true;
			while (cursor.next()) {
				sb.append(first ? "" : ",");
				newline(sb, depth + 1);
				quote(sb, cursor.getKey());
				sb.append(':');
				write(sb, cursor.getValue(), depth + 1);
				first = false;
			}
			if (!first) {
				newline(sb, depth);
			}
			sb.append('}');
		} else if (value instanceof IDataCodable) {
			write(sb, ((IDataCodable) value).getIData(), depth);
		} else if (value instanceof byte[]) {
			quote(sb, Base64.getEncoder().encodeToString((byte[]) value));
		} else if (value.getClass().isArray()) {
			sb.append('[');
			for (int i = 0; i < Array.getLength(value); i++) {
				sb.append(i > 0 ? "," : "");
				write(sb, Array.get(value, i), depth + 1);
			}
			sb.append(']');
		} else if (value instanceof Number || value instanceof Boolean) {
			sb.append(value);
		} else {
			quote(sb, value.toString());
		}
	}

	private static void quote(StringBuilder sb, String s)
	{
		sb.append('"');
		for (char c : s.toCharArray()) {
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		sb.append('"');
	}

	private static final class Parser
	{
		private final String text;
		private int pos;

		Parser(String text)
		{
			this.text = text;
		}

		void skip()
		{
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
				pos++;
			}
		}

		IOException error(String what)
		{
			return new IOException("Invalid JSON at " + pos + ": " + what);
		}

		void expect(char c) throws IOException
		{
			skip();
			if (pos >= text.length() || text.charAt(pos) != c) {
				throw error("'" + c + "' expected");
			}
			pos++;
		}

		Object value() throws IOException
		{
			skip();
			if (pos >= text.length()) {
				throw error("value expected");
			}
			char c = text.charAt(pos);
			if (c == '{') {
				pos++;
				IData data = IDataFactory.create();
				IDataCursor cursor = data.getCursor();
				skip();
				if (text.charAt(pos) == '}') {
					pos++;
					return data;
				}
				do {
					skip();
					String key = string();
					expect(':');
					Object value = value();
					if (cursor.first(key)) {
						cursor.setValue(value);
					} else {
						cursor.last();
						cursor.insertAfter(key, value);
					}
					skip();
				} while (pos < text.length() && text.charAt(pos++) == ',');
				if (text.charAt(pos - 1) != '}') {
					throw error("'}' expected");
				}
				return data;
			}
			if (c == '[') {
				pos++;
				List<Object> items = new ArrayList<Object>();
				skip();
				if (text.charAt(pos) == ']') {
					pos++;
					return new Object[0];
				}
				do {
					items.add(value());
					skip();
				} while (pos < text.length() && text.charAt(pos++) == ',');
				if (text.charAt(pos - 1) != ']') {
					throw error("']' expected");
				}
				return toArray(items);
			}
			if (c == '"') {
				return string();
			}
			if (text.startsWith("true", pos)) {
				pos += 4;
				return Boolean.TRUE;
			}
			if (text.startsWith("false", pos)) {
				pos += 5;
				return Boolean.FALSE;
			}
			if (text.startsWith("null", pos)) {
				pos += 4;
				return null;
			}
			int start = pos;
			while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
				pos++;
			}
			String number = text.substring(start, pos);
			try {
				if (number.contains(".") || number.contains("e") || number.contains("E")) {
					return Double.valueOf(number);
				}
				long l = Long.parseLong(number);
				return l == (int) l ? Integer.valueOf((int) l) : (Object) Long.valueOf(l);
			} catch (NumberFormatException e) {
				throw error("value expected");
			}
		}

		String string() throws IOException
		{
			expect('"');
			StringBuilder sb = new StringBuilder();
			while (pos < text.length()) {
				char c = text.charAt(pos++);
				if (c == '"') {
					return sb.toString();
				}
				if (c == '\\') {
					char e = text.charAt(pos++);
					switch (e) {
					case 'n': sb.append('\n'); break;
					case 'r': sb.append('\r'); break;
					case 't': sb.append('\t'); break;
					case 'b': sb.append('\b'); break;
					case 'f': sb.append('\f'); break;
					case 'u': sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16)); pos += 4; break;
					default: sb.append(e);
					}
				} else {
					sb.append(c);
				}
			}
			throw error("unterminated string");
		}

		private static Object toArray(List<Object> items)
		{
			Class<?> type = null;
			for (Object item : items) {
				Class<?> itemType = item instanceof IData ? IData.class : item == null ? null : item.getClass();
				if (itemType != null && type != null && type != itemType) {
					return items.toArray();
				}
				type = itemType == null ? type : itemType;
			}
			if (type == IData.class || type == String.class || type == String[].class) {
				return items.toArray((Object[]) Array.newInstance(type, items.size()));
			}
			return items.toArray();
		}
	}
}
