/*
 * Builds JSON Schema draft-07 descriptions of a service's input and output signatures, or of a
 * document type, and can also build sample pipeline data for them. get looks up the node and calls
 * buildDocumentSchema once per signature side. That walk goes through buildRecordProperties and
 * buildFieldSchema, collecting every referenced document type into one $defs map per schema. get
 * then hands each schema to generateSample, which walks the properties again, resolves $ref
 * entries against $defs, picks values from each field's examples, and the result is encoded as
 * XML. Both walks use a name stack to stop cycles, and a counter map shared across the recursion
 * caps how many properties one sample visits.
 */
package iw.test.agent.manage;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.schema.ContentType;
import com.wm.lang.schema.datatypev2.Datatype;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Stack;

/**
 * Static entry point plus helpers; nothing is kept between calls, since every stack, counter map
 * and definition map is created inside a call.
 */
public final class schema {

    /**
     * Default cap on properties visited while generating one sample, used when
     * generate-max-nr-of-fields is absent; the input and output samples each count from zero
     * against it.
     */
    private static final Integer DEFAULT_MAX_FIELDS = 1000;
    
    /**
     * Reads nodeName and the sample options from the pipeline and writes input-schema back, plus
     * output-schema for a service, plus sample-input-data, sample-input-xml and the output
     * equivalents unless no-sample-data is true. A document type only yields input-schema, whose
     * $id ends in #struct. Throws ServiceException when nodeName is missing, does not resolve, or
     * names a node that is neither a service nor a document type.
     */
    public static final void get(IData pipeline) throws ServiceException {
        IDataMap pipelineMap     = new IDataMap(pipeline);
        String nodeName          = pipelineMap.getAsNonEmptyString("nodeName");
        Boolean noSampleData     = pipelineMap.getAsBoolean("no-sample-data", false);
        Boolean generateMinimal  = pipelineMap.getAsBoolean("generate-minimal", false);
        Boolean generateStructure= pipelineMap.getAsBoolean("generate-only-structure", false);
        // Number of elements put into every generated array; it sizes both dimensions of a
        // two-dimensional string list, so 3 gives a 3 by 3 grid.
        Integer generateNrOfElem = pipelineMap.getAsInteger("generate-nr-of-array-elements", 1);
        Integer generateMaxNrOfFlds = pipelineMap.getAsInteger("generate-max-nr-of-fields", DEFAULT_MAX_FIELDS);
        if (nodeName == null) {
            throw new ServiceException("Cannot get JSON schema: 'nodeName' must be supplied");
        }
        // Resolved in the current server namespace; null here means no node has that name.
        NSNode node = Namespace.current().getNode(nodeName);
        if (node == null) {
            throw new ServiceException("Cannot get JSON schema: '" + nodeName + "' does not exist");
        }
        NSRecord inStruct = null;
        NSRecord outStruct = null;
        IData inputSchema = null;
        IData outputSchema = null;
        if (node instanceof NSService) {
            NSService service = (NSService)node;
            NSSignature sig = service.getSignature();
            if (sig != null) {
                inStruct = sig.getInput();
                outStruct = sig.getOutput();
            }
            // A missing signature or side is replaced by an empty record, so buildDocumentSchema
            // always receives a record to walk.
            if (inStruct == null) {
                inStruct = new NSRecord(null);
            }
            if (outStruct == null) {
                outStruct = new NSRecord(null);
            }           
            inputSchema = buildDocumentSchema(nodeName, inStruct, "input");
            outputSchema = buildDocumentSchema(nodeName, outStruct, "output");
        } else if (node instanceof NSRecord) {
            inputSchema = buildDocumentSchema(nodeName, (NSRecord)node, "struct");
        } else {
            throw new ServiceException("Cannot get JSON schema: '" + node + "' is not a document type or a specification");
        }
        // Per-side cache of samples keyed by $defs name; generateSample fills it so later
        // references to the same document type reuse the first sample. The output side gets its
        // own cache further down.
        IData inputSampleDefs = IDataFactory.create();
        IDataMap inputSchemaMap = new IDataMap(inputSchema);
        // The $defs block attached by buildDocumentSchema; every $ref met by generateSample is
        // resolved against it.
        IData inputDefs = inputSchemaMap.getAsIData("$defs");
        pipelineMap.put("input-schema", inputSchema);
        if (!noSampleData) {
            // Fresh stack and counter for the input sample: counter is the number of properties
            // visited so far and max the cap, and every nested generateSample call reads and
            // updates this same map.
            Stack<String> stack  = new Stack<String>();
            Map<String, Integer> counters = new HashMap<String, Integer>();
            counters.put("counter", 0);
            counters.put("max", generateMaxNrOfFlds);
            IData sampleInputData = generateSample(inputSchema, generateMinimal, generateStructure, generateNrOfElem, inputDefs, inputSampleDefs, stack, counters);
            pipelineMap.put("sample-input-data", sampleInputData);
            // Serialises the sample in the IData XML encoding and stores it as text;
            // ByteArrayOutputStream.toString decodes with the platform default charset.
            IDataXMLCoder coder = new IDataXMLCoder();
            ByteArrayOutputStream name = new ByteArrayOutputStream();
            try {
                coder.encode(name, sampleInputData);
                pipelineMap.put("sample-input-xml", name.toString());
                name.reset();
            } catch(Exception e) {
                throw new ServiceException(e);
            }
        }
        // outputSchema is only set on the service path, so a document type ends after the input
        // side.
        if (outputSchema != null) {
            IDataMap outputSchemaMap = new IDataMap(outputSchema);
            IData outputDefs = outputSchemaMap.getAsIData("$defs");
            pipelineMap.put("output-schema", outputSchema);
            if (!noSampleData) {
                // The counter starts again at zero, giving the output sample its own full
                // allowance of properties.
                Map<String, Integer> counters = new HashMap<String, Integer>();
                counters.put("counter", 0);
                counters.put("max", generateMaxNrOfFlds);
                IData outputSampleDefs = IDataFactory.create();
                Stack<String> stack  = new Stack<String>();
                IData sampleOutputData = generateSample(outputSchema, generateMinimal, generateStructure, generateNrOfElem, outputDefs, outputSampleDefs, stack, counters);
                pipelineMap.put("sample-output-data", sampleOutputData);
                IDataXMLCoder coder = new IDataXMLCoder();
                ByteArrayOutputStream name = new ByteArrayOutputStream();
                try {
                    coder.encode(name, sampleOutputData);
                    pipelineMap.put("sample-output-xml", name.toString());
                    name.reset();
                } catch(Exception e) {
                    throw new ServiceException(e);
                }
                
            }
        }
    }

    /**
     * Wraps one record in a top-level draft-07 object schema whose $id is the node name followed
     * by #input, #output or #struct, with the record comment as description. The field properties
     * and required list are merged in beside these keys, and $defs, put afterwards through the
     * same map, ends up in the returned schema holding every document type referenced anywhere in
     * the record.
     */
    private static IData buildDocumentSchema(String nodeName, NSRecord struct, String type) {
        IDataMap doc = new IDataMap();
        // Declares the draft-07 dialect for consumers of the schema.
        doc.put("$schema", "http://json-schema.org/draft-07/schema#");
        doc.put("$id", nodeName + "#" + type);
        
        String recDoc = struct.getComment();
        if (recDoc != null) {
            doc.put("description", recDoc);
        }
        doc.put("type", "object");
        IData schema = doc.getIData();
        
        Stack<String> stack  = new Stack<String>();
        IDataMap typeDefs = new IDataMap();
        // One stack for the whole recursive walk of this schema; typeDefs is filled as a side
        // effect and attached as $defs just below.
        IData properties = buildRecordProperties(struct, typeDefs, stack);
        IDataUtil.merge(properties, schema);
        doc.put("$defs", typeDefs.getIData());
        return schema;
    }
    
    /**
     * Returns an IData holding properties, one schema per field keyed by field name, and required
     * when at least one field is mandatory. Fields that reference a named document type become
     * $ref entries, with the referenced type built once and stored in typeDefs under its name;
     * inline records are expanded in place. typeDefs and stack are passed down unchanged, so each
     * document type gets one definition per schema.
     */
    private static IData buildRecordProperties(NSRecord struct, IDataMap typeDefs, Stack<String> stack) {
        IDataMap result = new IDataMap();
        // A null record yields an IData with no properties key at all.
        if (struct == null) {
            return result.getIData();
        }
        int type = struct.getType();
        // When the record itself is a reference, its target name is pushed so that a type reached
        // again from inside itself is not expanded a second time; the matching pop follows the
        // field loop.
        if (type == NSField.FIELD_RECORDREF) {
            String structName = ((NSRecordRef)struct).getTargetName().toString();
            if (stack.contains(structName)) {
                // already being expanded higher up: stop the recursion
                return result.getIData();
            }
            stack.push(structName);
        }
        List<String> required = new ArrayList<String>();
        IDataMap properties = new IDataMap();
        NSField[] fields = struct.getFields();
        for(int i = 0; i < fields.length; i++) {
            NSField field = fields[i];
            // Fields not marked optional are required; the contains check stops a name that occurs
            // twice from being listed twice.
            if (!field.isOptional() && !required.contains(field.getName())) {
                required.add(field.getName());
            }
            IDataMap fieldMap = new IDataMap();
            int dims = field.getDimensions();
            type = field.getType();
            // Scalar fields: a reference becomes a bare $ref, anything else gets its field schema,
            // and an inline record also gets its nested properties and required merged into the
            // same map.
            if (dims == 0) {
                if (type == NSField.FIELD_RECORDREF) {
                    String structName = ((NSRecordRef)field).getTargetName().toString();
                    // The $ref is written on every use but the definition is built only the first
                    // time the name is seen, so two fields referencing one type produce a single
                    // $defs entry.
                    fieldMap.put("$ref", "#/$defs/" + structName);
                    if (!typeDefs.containsKey(structName)) {
                        // The name is stored only after the build returns, so during a cycle such
                        // as A containing B containing A the inner A is caught by the stack check,
                        // returns an empty IData and is stored, and the outer build of A then
                        // stores its full result under the same name.
                        IData subProperties = buildRecordProperties((NSRecord)field, typeDefs, stack);
                        IDataCursor tempCursor = subProperties.getCursor();
                        // The referenced node's own comment, looked up by name, becomes the
                        // definition's description; a name that does not resolve, or has no
                        // comment, just gets none.
                        NSNode struct2 = Namespace.current().getNode(structName);
                        String recDoc;
                        if (struct2 != null && (recDoc = struct2.getComment()) != null) {
                            tempCursor.insertBefore("description", recDoc);
                        }
                        typeDefs.put(structName, subProperties);
                    }
                } else {
                    IDataUtil.merge(buildFieldSchema(field), fieldMap.getIData());
                    if (type == NSField.FIELD_RECORD) {
                        IDataUtil.merge(buildRecordProperties((NSRecord)field, typeDefs, stack), fieldMap.getIData());
                    }
                }
            } else if (dims == 1) {
                List<String> types = new ArrayList<String>();
                types.add("array");
                if (field.isNillable()) {
                    types.add("null");
                }
                // type is always stored as an array of names, e.g. a nillable list of strings
                // gives array and null.
                fieldMap.put("type", types.toArray(new String[types.size()]));
                IDataMap itemsMap = new IDataMap();
                if (type == NSField.FIELD_RECORDREF) {
                    String structName = ((NSRecordRef)field).getTargetName().toString();
                    itemsMap.put("$ref", "#/$defs/" + structName);
                    if (!typeDefs.containsKey(structName)) {
                        IData subProperties = buildRecordProperties((NSRecord)field, typeDefs, stack);
                        IDataCursor tempCursor = subProperties.getCursor();
                        NSNode struct2 = Namespace.current().getNode(structName);
                        String recDoc;
                        if (struct2 != null && (recDoc = struct2.getComment()) != null) {
                            tempCursor.insertBefore("description", recDoc);
                        }
                        typeDefs.put(structName, subProperties);
                    }
                } else {
                    IDataUtil.merge(buildFieldSchema(field), itemsMap.getIData());
                    if (type == NSField.FIELD_RECORD) {
                        IDataUtil.merge(buildRecordProperties((NSRecord)field, typeDefs, stack), itemsMap.getIData());
                    }
                }
                fieldMap.put("items", itemsMap.getIData());
            } else if (dims == 2) {
                List<String> types = new ArrayList<String>();
                types.add("array");
                if (field.isNillable()) {
                    types.add("null");
                }
                fieldMap.put("type", types.toArray(new String[types.size()]));
                IDataMap objMap = new IDataMap();
                objMap.put("type", new String[] { "array" });
                objMap.put("items", buildFieldSchema(field));
                fieldMap.put("items", objMap.getIData());
            }
            properties.put(field.getName(), fieldMap.getIData());
        }
        // Pops only when the push at the top happened, keeping the stack balanced; the early
        // return for a cycle comes before any push.
        if (struct.getType() == NSField.FIELD_RECORDREF) {
            stack.pop();
        }
        result.put("properties", properties.getIData());
        // required is left out instead of being empty when every field is optional; generateSample
        // treats its absence as nothing to produce in minimal mode.
        if (required.size() > 0) {
            result.put("required", required.toArray(new String[required.size()]));
        }
        return result.getIData();
    }
    
    /**
     * Maps one field to its type list, its constraints and an examples list. examples gathers
     * every candidate value found, such as enum values, pattern strings, random strings of the
     * minimum and maximum lengths, range bounds and current date or time text; generateSample
     * later uses the first entry for a scalar, or the entries by position for a list.
     */
    private static IData buildFieldSchema(NSField field) {
        IDataMap fieldMap = new IDataMap();
        String fieldDoc = field.getComment();
        if (fieldDoc != null) {
            fieldMap.put("description", fieldDoc);
        }
        List<String> types = new ArrayList<String>();
        List<Object> examples = new ArrayList<Object>(0);
        int type = field.getType();
        if (type == NSField.FIELD_STRING) {
            types.add("string");
            // Enum options set on the field itself; an enumeration facet from the content type
            // further down replaces this enum key, while the values of both still stay in
            // examples.
            String[] enumVals = field.getStringOptions();
            if (enumVals != null && enumVals.length > 0) {
                fieldMap.put("enum", enumVals);
                for (int i = 0; i < enumVals.length; i++) {
                    examples.add(enumVals[i]);
                }
            }
            // Further constraints come from the content type only when it is a Datatype; each
            // facet is read from its Values under the names shown, and absent facets are skipped.
            ContentType ct = field.getContentType();
            if (ct != null && ct instanceof Datatype) {
                Datatype dt = (Datatype)ct;
                Values vals = dt.getValues();
                Values patternRes = vals.getValues("pattern");
                if (patternRes != null) {
                    String[] patternValues = patternRes.getStringArray("pattern");
                    if (patternValues != null && patternValues.length > 0) {
                        // Only the first pattern becomes the schema pattern, but every pattern
                        // string is added to examples as written, so a sample value can be the
                        // pattern text itself.
                        fieldMap.put("pattern", patternValues[0]);
                        for (int i = 0; i < patternValues.length; i++) {
                            examples.add(patternValues[i]);
                        }
                    }
                }
                Values minLengthPair = vals.getValues("minLength");
                if (minLengthPair != null) {
                    Values minLengthRes = minLengthPair.getValues("FMinLenCValue");
                    if (minLengthRes != null) {
                        String minLength = minLengthRes.getString("cDecimalValue");
                        if (minLength != null) {
                            // The length is stored through parseNumber, so 5 becomes the Long 5,
                            // and an example of exactly that length is generated, e.g. minLength 3
                            // adds a three-character string such as aZ4.
                            fieldMap.put("minLength", parseNumber(minLength));
                            examples.add(randomAlphanumeric(Integer.parseInt(minLength)));
                        }
                    }
                }
                Values maxLengthPair = vals.getValues("maxLength");
                if (maxLengthPair != null) {
                    Values maxLengthRes = maxLengthPair.getValues("FMaxLenCValue");
                    if (maxLengthRes != null) {
                        String maxLength = maxLengthRes.getString("cDecimalValue");
                        if (maxLength != null) {
                            fieldMap.put("maxLength", parseNumber(maxLength));
                            examples.add(randomAlphanumeric(Integer.parseInt(maxLength)));
                        }
                    }
                }
                Values[] enumeration = vals.getValuesArray("enumeration");
                if (enumeration != null && enumeration.length > 0) {
                    String[] enumStringValues = new String[enumeration.length];
                    for (int i = 0; i < enumeration.length; i++) {
                        enumStringValues[i] = enumeration[i].getString("lexRep");
                    }
                    fieldMap.put("enum", enumStringValues);
                    for (int i = 0; i < enumStringValues.length; i++) {
                        examples.add(enumStringValues[i]);
                    }
                }
                // Range facets map to exclusiveMinimum, minimum, exclusiveMaximum and maximum;
                // parseNumber turns the lexical bound into a Long or Double, or keeps the text,
                // and each bound is offered as an example too.
                Values minExclusive = vals.getValues("minExclusive");
                if (minExclusive != null) {
                    fieldMap.put("exclusiveMinimum", parseNumber(minExclusive.getString("lexRep")));
                    examples.add(parseNumber(minExclusive.getString("lexRep")));
                }
                Values minInclusive = vals.getValues("minInclusive");
                if (minInclusive != null) {
                    fieldMap.put("minimum", parseNumber(minInclusive.getString("lexRep")));
                    examples.add(parseNumber(minInclusive.getString("lexRep")));
                }
                Values maxExclusive = vals.getValues("maxExclusive");
                if (maxExclusive != null) {
                    fieldMap.put("exclusiveMaximum", parseNumber(maxExclusive.getString("lexRep")));
                    examples.add(parseNumber(maxExclusive.getString("lexRep")));
                }
                Values maxInclusive = vals.getValues("maxInclusive");
                if (maxInclusive != null) {
                    fieldMap.put("maximum", parseNumber(maxInclusive.getString("lexRep")));
                    examples.add(parseNumber(maxInclusive.getString("lexRep")));
                }
                // The first target name picks the format: dateTime in any case becomes date-time
                // with the current time and offset as example, date and time get current-date or
                // current-time examples, and any other name is passed through as the format with
                // no example.
                Values[] targetNames = vals.getValuesArray("targetNames");
                if (targetNames != null && targetNames.length > 0) {
                    String format = targetNames[0].getString("ncName");
                    if ("dateTime".equalsIgnoreCase(format)) {
                        fieldMap.put("format", "date-time");
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
                        examples.add(sdf.format(new Date()));
                    } else {
                        fieldMap.put("format", format);
                        if ("date".equals(format)) {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                            examples.add(sdf.format(new Date()));
                        } else if ("time".equals(format)) {
                            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ssZ");
                            examples.add(sdf.format(new Date()));
                        }
                    }
                }
            }
            // Fallback when no facet produced a value: a random alphanumeric string as long as the
            // field name, e.g. seven characters for a field named orderId.
            if (examples.size() == 0) {
                examples.add(randomAlphanumeric(field.getName().length()));
            }
        } else if (type == NSField.FIELD_RECORD) {
            types.add("object");
        } else if (type == NSField.FIELD_RECORDREF) {
            types.add("object");
        } else if (type == NSField.FIELD_OBJECT) {
            // Object fields map their wrapper-type code to integer, number or boolean; a code
            // outside the listed ones adds no type, leaving only null when nillable, or an empty
            // type list otherwise.
            int jwt = field.getJavaWrapperType();
            if (jwt == 2 || (jwt == 8) || (jwt == 6) || (jwt == 7) || (jwt == 12)) {
                types.add("integer");
            }
            if (jwt == 5 || (jwt == 4) || (jwt == 11)) {
                types.add("number");
            }
            if (jwt == 1) {
                types.add("boolean");
            }
            // Examples come from the current millisecond clock narrowed by a plain cast to the
            // wrapper type, so byte and short examples keep only the low bits, and the boolean is
            // true when the millisecond count is odd.
            long nb = System.currentTimeMillis();
            if (jwt == 2) {
                // byte
                examples.add(new Byte((byte)nb));
            } else if (jwt == 8) {
                // short
                examples.add(new Short((short)nb));
            } else if (jwt == 6) {
                // int
                examples.add(new Integer((int)nb));
            } else if (jwt == 7) {
                // long
                examples.add(new Long(nb));
            } else if (jwt == 12) {
                // BigInteger
                examples.add(new BigInteger(String.valueOf(nb)));
            } else if (jwt == 5) {
                // float
                examples.add(new Float(nb));
            } else if (jwt == 4) {
                // double
                examples.add(new Double(nb));
            } else if (jwt == 11) {
                // BigDecimal
                examples.add(new BigDecimal(nb));
            } else if (jwt == 1) {
                // boolean
                examples.add(new Boolean(nb % 2 == 1));
            }
        }
        // Nillable fields list null as an extra type after the value type, e.g. string and null.
        if (field.isNillable()) {
            types.add("null");
        }
        fieldMap.put("type", types.toArray(new String[types.size()]));
        // examples is only written when non-empty; record fields and unlisted object codes get
        // none, and generateSample then leaves their key out unless structure mode supplies a
        // placeholder.
        if (examples.size() > 0) {
            fieldMap.put("examples", examples.toArray(new Object[examples.size()]));
        }

        return fieldMap.getIData();
    }
    
    /**
     * Builds sample data for one object schema by walking its properties in order. $ref properties
     * are resolved against defs, and each result is cached in sampleDefs by name so later
     * references reuse it; object properties recurse, array properties get generateNrOfElem
     * elements, and scalars take the first example or, with generateStructure, a zero-like
     * placeholder. stack blocks cycles, and counters caps the total number of properties visited
     * across the whole recursion.
     */
    private static IData generateSample(IData schema, boolean generateMinimal, boolean generateStructure, int generateNrOfElem, IData defs, IData sampleDefs, Stack<String> stack, Map<String, Integer> counters) {
        IDataMap result = new IDataMap();
        IDataMap schemaMap = new IDataMap(schema);
        IDataMap sampleDefsMap = new IDataMap(sampleDefs);
        IDataMap defsMap = new IDataMap(defs);
        IData properties =  schemaMap.getAsIData("properties");
        String[] required =  schemaMap.getAsStringArray("required");
        // In minimal mode a schema without a required list yields an empty object; without
        // properties there is nothing to walk either way.
        if (properties == null || (required == null && generateMinimal)) {
            return result.getIData();
        }
        IDataCursor cursor = properties.getCursor();
        while (cursor.next()) {
            String key = cursor.getKey();
            Object value = cursor.getValue();
            Integer counter = counters.get("counter");
            Integer max = counters.get("max");
            // Every property visited counts, including optional ones skipped in minimal mode; once
            // the shared counter reaches max the current object returns what it has, and as the
            // counter stays at max every later call stops at its first property. E.g. with max 2
            // and three top-level scalars, only the first two are filled.
            if (counter >= max) {
                return result.getIData();
            } else {
                counters.put("counter", (counter + 1));
            }
            
            // Minimal mode keeps only required names; otherwise every property is sampled.
            if (arrayContains(required, key) || !generateMinimal) {
                // Only IData entries are schemas that can be sampled; anything else is skipped.
                if (!(value instanceof IData)) {
                    continue;
                }
                IDataMap valueMap = new IDataMap((IData)value);
                String ref = valueMap.getAsNonEmptyString("$ref");
                if (ref != null) {
                    // Strips the local prefix to get the definition name, e.g. #/$defs/Order gives
                    // Order.
                    String defName = ref.replace("#/$defs/", "");
                    // A reference to a type already being expanded higher up gets an empty IData
                    // instead of recursing again.
                    if (stack.contains(defName)) {
                        result.put(key, IDataFactory.create());
                        continue;
                    }
                    stack.push(defName);
                    // Once a definition has been sampled, its cached IData is put for every later
                    // reference, so those keys share one sample.
                    if (sampleDefsMap.containsKey(defName)) {
                        result.put(key, sampleDefsMap.getAsIData(defName));
                    } else {
                        // A name with no definition in defs leaves the key out of the sample.
                        IData subSchema = defsMap.getAsIData(defName);
                        if (subSchema != null) {
                            IData data = generateSample(subSchema, generateMinimal, generateStructure, generateNrOfElem, defs, sampleDefs, stack, counters);
                            sampleDefsMap.put(defName, data);
                            result.put(key, data);
                        }
                    }
                    stack.pop();
                    continue;
                }
                String[] types = valueMap.getAsStringArray("type");
                List<String> valueTypes = new ArrayList<String>();
                // A schema without type is treated as a null type, which in structure mode sets
                // the key to null.
                if (types == null) {
                    valueTypes.add("null");
                } else {
                    for (int i = 0; i < types.length; i++) {
                        valueTypes.add(types[i]);
                    }
                }
                // Inline records recurse into the property's own schema, which carries the nested
                // properties and required merged in by buildRecordProperties.
                if (valueTypes.contains("object")) {
                    result.put(key, generateSample(valueMap.getIData(), generateMinimal, generateStructure, generateNrOfElem, defs, sampleDefs, stack, counters));
                } else if (valueTypes.contains("array")) {
                    IData items = valueMap.getAsIData("items");
                    IDataMap itemsMap = new IDataMap(items);
                    String itemsRef = itemsMap.getAsNonEmptyString("$ref");
                    if (itemsRef != null) {
                        String defName = itemsRef.replace("#/$defs/", "");
                        // A list of a type already being expanded is left out entirely, unlike the
                        // scalar case, which gets an empty IData.
                        if (stack.contains(defName)) {
                            continue;
                        }
                        stack.push(defName);
                        if (sampleDefsMap.containsKey(defName)) {
                            // For a cached definition every element is the same cached IData.
                            IData[] arrData = new IData[generateNrOfElem];
                            for (int i = 0; i < arrData.length; i++) {
                                arrData[i] = sampleDefsMap.getAsIData(defName);
                            }
                            result.put(key, arrData);
                        } else {
                            IData subSchema = defsMap.getAsIData(defName);
                            if (subSchema != null) {
                                IData[] arrData = new IData[generateNrOfElem];
                                for (int i = 0; i < arrData.length; i++) {
                                    arrData[i] = generateSample(subSchema, generateMinimal, generateStructure, generateNrOfElem, defs, sampleDefs, stack, counters);
                                }
                                // Only the first freshly generated element is cached for later
                                // references to this type.
                                sampleDefsMap.put(defName, arrData[0]);
                                result.put(key, arrData);
                            }
                        }
                        stack.pop();
                        continue;
                    }
                    String[] vTypes = itemsMap.getAsStringArray("type");
                    List<String> vTypesList = new ArrayList<String>();
                    if (vTypes == null) {
                        vTypesList.add("null");
                    } else {
                        for (int i = 0; i < vTypes.length; i++) {
                            vTypesList.add(vTypes[i]);
                        }
                    }                   
                    // Lists of inline records generate each element separately from the items
                    // schema.
                    if (vTypesList.contains("object")) {
                        IData[] arrData = new IData[generateNrOfElem];
                        for (int i = 0; i < arrData.length; i++) {
                            arrData[i] = generateSample(items, generateMinimal, generateStructure, generateNrOfElem, defs, sampleDefs, stack, counters);
                        }
                        result.put(key, arrData);
                    } else if (vTypesList.contains("array")) {
                        IData subItems = itemsMap.getAsIData("items");
                        IDataMap subItemsMap = new IDataMap(subItems);
                        String[] subType = subItemsMap.getAsStringArray("type");
                        List<String> subTypes = new ArrayList<String>();
                        for (int i = 0; i < subType.length; i++) {
                            subTypes.add(subType[i]);
                        }
                        if (subTypes.contains("string")) {
                            String[][] arrData = new String[generateNrOfElem][generateNrOfElem];
                            if (!generateStructure) {
                                for (int i = 0; i < generateNrOfElem; i++) {
                                    for (int j = 0; j < generateNrOfElem; j++) {
                                        arrData[i][j] = randomAlphanumeric(key.length());
                                    }
                                }
                            }
                            result.put(key, arrData);
                        }
                    } else {
                        // Scalar lists: in structure mode each element gets a placeholder, with
                        // null checked first so a nillable list of numbers gets nulls; otherwise
                        // element i takes example i and repeats the last example once they run
                        // out, e.g. examples a and b with 3 elements give a, b, b. Without
                        // examples the elements stay null.
                        Object[] arrValues = new Object[generateNrOfElem];
                        for (int i = 0; i < arrValues.length; i++) {
                            if (generateStructure) {
                                if (vTypesList.contains("null")) {
                                    arrValues[i] = null;
                                } else if (vTypesList.contains("number")) {
                                    arrValues[i] = new Double(0D);
                                } else if (vTypesList.contains("integer")) {
                                    arrValues[i] = new Integer(0);
                                } else if (vTypesList.contains("string")) {
                                    arrValues[i] = "";
                                } else if (vTypesList.contains("boolean")) {
                                    arrValues[i] = new Boolean(false);
                                }
                            } else {
                                Object examplesValue = itemsMap.get("examples");
                                if (examplesValue instanceof Object[]) {
                                    Object[] examplesValues = (Object[])examplesValue;
                                    if (examplesValues.length > 0) {
                                        if (i <= (examplesValues.length - 1)) {
                                            arrValues[i] = examplesValues[i];
                                        } else {
                                            arrValues[i] = examplesValues[examplesValues.length - 1];
                                        }
                                    }
                                }
                            }
                        }
                        result.put(key, arrValues);
                    }
                } else {
                    // Scalars in structure mode: number is checked before integer, string, boolean
                    // and finally null, so string and null give an empty string; a type list
                    // matching none of these leaves the key out.
                    if (generateStructure) {
                        if (valueTypes.contains("number")) {
                            result.put(key, new Double(0D));
                        } else if (valueTypes.contains("integer")) {
                            result.put(key, new Integer(0));
                        } else if (valueTypes.contains("string")) {
                            result.put(key, "");
                        } else if (valueTypes.contains("boolean")) {
                            result.put(key, new Boolean(false));
                        } else if (valueTypes.contains("null")) {
                            result.put(key, null);
                        }
                    } else {
                        // Otherwise the first example is used, e.g. the first enum value of a
                        // string field; with no examples the key is left out.
                        Object examplesValue = valueMap.get("examples");
                        if (examplesValue instanceof Object[]) {
                            Object[] examplesValues = (Object[])examplesValue;
                            if (examplesValues.length > 0) {
                                result.put(key, examplesValues[0]);
                            }
                        }
                    }
                }
            }
        }
        return result.getIData();
    }

    // sample text made of digits, upper-case and lower-case letters
    private static String randomAlphanumeric(int length) {
        StringBuffer sb = new StringBuffer();
        // Seeded with the current time, so two calls within the same millisecond return the same
        // text for the same length; a length of zero or less returns an empty string.
        Random random = new Random(System.currentTimeMillis());
        for (int i = 0 ; i < length ; i++) {
            // Each value 0 to 61 maps onto ASCII: 0 to 9 add 48 for digits, 10 to 35 add 55 for A
            // to Z, and 36 to 61 add 61 for a to z; e.g. 10 gives 65, which is A, and 36 gives 97,
            // which is a.
            int ran = random.nextInt(62);
            if(ran < 10) {
                sb.append((char) (ran + 48));
            } else if(ran < 36) {
                sb.append((char) (ran + 55));
            } else {
                sb.append((char) (ran + 61));
            }
            
        }
        return sb.toString(); 
    }
    
    /**
     * Linear search by equals; a null haystack, as when a schema has no required list, finds
     * nothing.
     */
    private static boolean arrayContains(Object[] haystack, Object needle) {
        boolean found = false;
        if (haystack != null) {
            for (int i = 0; i < haystack.length; i++) {
                if (haystack[i].equals(needle)) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Text without a dot and without an E in either case parses as a Long, anything else as a
     * Double, e.g. 10 gives 10L while 1.5 and 1E3 give doubles; text that fails to parse, such as
     * an integer too large for a Long, is returned unchanged.
     */
    private static Object parseNumber(String lex) {
        String input = lex;
        try {
            if (input.indexOf('.') < 0 && input.toUpperCase().indexOf('E') < 0) {
                return Long.parseLong(input);
            } else {
                return Double.parseDouble(input);
            }
        } catch (Exception e) {
            // not a number, such as a date bound: kept as written
            return input;
        }
    }
}
