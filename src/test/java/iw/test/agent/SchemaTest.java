/*
 * Reads JSON schemas and samples from schema:get and checks their shape. For demo.flows:a the test
 * covers the input schema's required fields, enum, types, nested required fields and a $ref into
 * $defs, as well as the sample data and sample XML. For demo.docs:person it checks a document
 * schema without sample data. It also checks the errors for a missing node name and for an unknown
 * node.
 */
package iw.test.agent;

import com.softwareag.util.IDataMap;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** JSON schema and samples of a service's signature and of a document type. */
class SchemaTest
{
	@Test
	void schemaAndSampleOfAFlowSignature() throws Exception
	{
		IsClient client = new IsClient("Administrator");
		IDataMap out = client.call("iw.test.agent.manage.schema:get", "{\"nodeName\":\"demo.flows:a\"}");
		IDataMap input = out.getAsIDataMap("input-schema");
		IDataMap properties = input.getAsIDataMap("properties");
		assertArrayEquals(new String[] { "name" }, input.getAsStringArray("required"));
		// The allowed values of name come out as an enum of World and IS; type is given as an
		// array of type names, here holding one.
		assertArrayEquals(new String[] { "World", "IS" }, properties.getAsIDataMap("name").getAsStringArray("enum"));
		assertArrayEquals(new String[] { "array" }, properties.getAsIDataMap("items").getAsStringArray("type"));
		assertArrayEquals(new String[] { "city" }, properties.getAsIDataMap("address").getAsStringArray("required"));
		// A field typed by a document reference points into $defs under the document's full name
		// instead of being inlined.
		assertEquals("#/$defs/demo.docs:person", properties.getAsIDataMap("person").getAsString("$ref"));
		assertArrayEquals(new String[] { "integer" }, properties.getAsIDataMap("count").getAsStringArray("type"));
		assertEquals("A person", input.getAsIDataMap("$defs").getAsIDataMap("demo.docs:person").getAsString("description"));

		IDataMap sample = out.getAsIDataMap("sample-input-data");
		assertEquals("World", sample.getAsString("name"));
		// The sample fills in the referenced document as well, so person carries a fullName entry.
		assertTrue(sample.getAsIDataMap("person").containsKey("fullName"));
		assertTrue(out.getAsString("sample-input-xml").contains("<value name=\"name\">World</value>"));
		assertTrue(out.getAsIDataMap("output-schema").getAsIDataMap("properties").containsKey("message"));

		// For a document type the schema id is its name plus a #struct suffix, and no-sample-data
		// leaves the sample out entirely.
		IDataMap document = client.call("iw.test.agent.manage.schema:get", "{\"nodeName\":\"demo.docs:person\",\"no-sample-data\":\"true\"}");
		assertEquals("demo.docs:person#struct", document.getAsIDataMap("input-schema").getAsString("$id"));
		assertNull(document.get("sample-input-data"));

		// A null body carries no nodeName; both error messages share the same "Cannot get JSON
		// schema" prefix.
		assertEquals("Cannot get JSON schema: 'nodeName' must be supplied", client.call("iw.test.agent.manage.schema:get", null).getAsString("$error"));
		assertEquals("Cannot get JSON schema: 'no.such:node' does not exist", client.call("iw.test.agent.manage.schema:get", "{\"nodeName\":\"no.such:node\"}").getAsString("$error"));
	}
}
