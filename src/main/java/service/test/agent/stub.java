/*
 * Provides the Integration Server service bodies that switch stubbing on and off, add, look up,
 * list and remove stubs through StubRegistry, and report status back into the caller's pipeline.
 * Two static fields are shared by every service: the enabled flag and the registered invoke chain
 * processor. startup creates and registers the processor and sets the flag, and shutdown clears
 * the registry, unregisters the processor and resets both fields. compareCursors checks actual
 * IData against expected IData, recursing into nested structures and collecting messages.
 * resolveDynamicStub uses it to pick the first dynamic entry whose input matches a pipeline, then
 * returns that entry's output or throws its configured error.
 */
package service.test.agent;

import ch.qos.logback.classic.Level;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.InvokeException;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.event.EventManager;
import com.wm.app.b2b.server.invoke.InvokeChainProcessor;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.ServerException;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * All members are static, so every service call shares one enabled flag and one processor. Each
 * public method's body sits between the IS-START and IS-END markers.
 */
public final class stub

{
	/**
	 * Set by enable, disable, startStub and stopStub. status reports it as the string "true" or
	 * "false".
	 */
	public static boolean enabled = false;
	/**
	 * Non-null only between a startStub that registered a processor and the stopStub that
	 * unregistered it. Both methods are synchronized, and status reports this field as "running".
	 */
	private static InvokeChainProcessor processor;

	// -----------------------------------------------------------------------------------------------------------------
	// PUBLIC METHODS
	// -----------------------------------------------------------------------------------------------------------------

	public static final void disable(IData pipeline) {
		// --- <<IS-START(disable)>> ---

		enabled = false;
		// Reusing status merges running, enabled and $message into the same pipeline, so disable's
		// reply shows the new state.
		status(pipeline);

		// --- <<IS-END>> ---
	}

	public static final void enable(IData pipeline) {
		// --- <<IS-START(enable)>> ---

		enabled = true;
		// Only flips the flag: no processor is created, so status can report enabled=true with
		// running=false until startup runs.
		status(pipeline);

		// --- <<IS-END>> ---

	}

	public static final void get(IData pipeline) {
		// --- <<IS-START(get)>> ---
		IDataMap map = new IDataMap(pipeline);
		// All four lookup keys are optional, and an absent key is passed to the registry as null.
		String service = map.getAsNonEmptyString("service");
		String scope = map.getAsNonEmptyString("scope");
		String user = map.getAsNonEmptyString("user");
		String ssnid = map.getAsNonEmptyString("ssnid");
											   
		IData returnStub = StubRegistry.getStub(service, scope, user, ssnid);
												   
		// The registry's answer is stored under "stubbed-service" without a null check.
		map.put("stubbed-service", returnStub);
			   
		// --- <<IS-END>> ---
	}

	public static final void list(IData pipeline) {
		// --- <<IS-START(list)>> ---

		IData returnValue = StubRegistry.listStubs();
		// Every key of the registry's listing is merged into the caller's pipeline.
		IDataUtil.merge(returnValue, pipeline);

		// --- <<IS-END>> ---
	}

	public static final void off(IData pipeline) throws ServiceException {
		// --- <<IS-START(off)>> ---
		IDataMap map = new IDataMap(pipeline);
		// The service name is read from "service-to-stub", not from "service" as on reads it.
		String service = map.getAsNonEmptyString("service-to-stub");
		String scope = map.getAsNonEmptyString("scope");
		StubScope stubScope = StubScope.SESSION;
		String user = map.getAsNonEmptyString("user");
		String ssnid = map.getAsNonEmptyString("ssnid");
		String id = map.getAsNonEmptyString("id");
													
		// An id takes precedence: when one is given, service, scope, user and ssnid are ignored
		// and only that stub is deactivated.
		if (id != null)
			StubRegistry.deactivateStub(id);
		else {
			// A service name is required only when no id was supplied.
			if (service == null) {
				throw new ServiceException(String.format(logging.getMessage("st43")));
			}
				
			// Scope defaults to SESSION, as it does in on.
			if (scope != null)
				stubScope = StubScope.fromValue(scope);
			
			StubRegistry.removeStub(service, stubScope, user, ssnid);
		}
		// The same message is set after either path, without checking whether anything was found.
		map.put("$message", "Stub deactivated");			   
			   
		// --- <<IS-END>> ---
	}

	public static final void on(IData pipeline) throws ServiceException {
		// --- <<IS-START(on)>> ---
		IDataMap map = new IDataMap(pipeline);
		String service = map.getAsNonEmptyString("service");
		String scope = map.getAsNonEmptyString("scope");
		String user = map.getAsNonEmptyString("user");
		String ssnid = map.getAsNonEmptyString("ssnid");
		IData stubData = map.getAsIData("stub");
						   
		// The length check also rejects a service name that is present but empty.
		if (service == null || service.length() == 0) {
			throw new ServiceException(logging.getMessage("st1"));
		}
								  
		if (stubData == null) {
			throw new ServiceException(logging.getMessage("st2"));
		}
						
		StubScope stubScope = StubScope.SESSION;
		if (scope != null)
			stubScope = StubScope.fromValue(scope);

		IDataMap stubMap = new IDataMap(stubData);
		// The stub's kind comes from the "type" key inside the nested "stub" document, and the
		// switch below depends on it.
		StubType type = StubType.fromValue(stubMap.getAsNonEmptyString("type"));
		String id = stubMap.getAsNonEmptyString("id");				
		
		// generate id if not spec'd.
		if (id == null) {
			// Example: a 36-character random UUID with its four hyphens removed becomes a
			// 32-character hex id.
			id = UUID.randomUUID().toString().replace("-", ""); //$NON-NLS-1$ //$NON-NLS-2$
		}
				
		Stub stub = null;
		// "data" is read once: SERVICE passes it along even when null, PIPELINE requires it,
		// DYNAMIC keeps it unchecked, and EXCEPTION ignores it.
		IData data = stubMap.getAsIData("data");
		
		switch (type) {
		case SERVICE:	
			// For SERVICE, "stub/service" names the replacement service, distinct from the
			// "service" being stubbed.
			String stubsvc = stubMap.getAsNonEmptyString("service");
			if (stubsvc == null) {
				throw new ServiceException(String.format(logging.getMessage("st3"), service));
			}
			stub = new Stub(id, stubsvc, data);		
			break;
		case PIPELINE:
			if (data == null) {
				// A pipeline stub with no data is rejected before anything is registered.
				throw new ServiceException(String.format(logging.getMessage("st4"), service));
			}
			stub = new Stub(id, data);
			break;
		case EXCEPTION:
			// The exception is built at registration time, so an unknown or non-Exception class
			// name fails here through createException's ServiceException rather than when the stub
			// is used.
			IData exdata = stubMap.getAsIData("exception");
					
			if (exdata == null) {
				throw new ServiceException(String.format(logging.getMessage("st5"), service));
			}
			IDataMap exdataMap = new IDataMap(exdata);
			String msg = exdataMap.getAsNonEmptyString("message");
			String className = exdataMap.getAsNonEmptyString("class-name");
			stub = new Stub(id, createException(className, msg));
			break;
		case DYNAMIC:
			// The dynamic data is stored as given, with no check of its entries at this point.
			stub = new Stub(id, data, type);
			break;
		default:
			break;
		}
				
		// Registration happens before the id is written back, so a failure here leaves the
		// pipeline without an id.
		StubRegistry.addStub(service, stub, stubScope, user, ssnid);				
		logging.logMessage("iw.test.agent.stubber", Level.INFO, String.format(logging.getMessage("st6"), service, stubScope.getValue(), stub, id));
					
		// The returned id, generated or supplied, can later be passed to off to deactivate exactly
		// this stub.
		map.put("id", id);
		map.put("$message", "Stub activated");


		// --- <<IS-END>> ---

	}

	/**
	 * Only empties the registry. The processor and the enabled flag are left as they were, and
	 * nothing is written to the pipeline.
	 */
	public static final void removeAll(IData pipeline) {
		// --- <<IS-START(removeAll)>> ---

		StubRegistry.clearAll();

		// --- <<IS-END>> ---

	}

	public static final void shutdown(IData pipeline) {
		// --- <<IS-START(shutdown)>> ---
		int returnCode = stopStub();
		IDataMap map = new IDataMap(pipeline);
		if (returnCode == 0)
			map.put("$message", logging.getMessage("st38"));	
		else			
			map.put("$message", logging.getMessage("st39"));		

		// --- <<IS-END>> ---
	}

	public static final void startup(IData pipeline) {
		// --- <<IS-START(startup)>> ---
		int returnCode = startStub();
		IDataMap map = new IDataMap(pipeline);
		if (returnCode == 1)
			map.put("$message", logging.getMessage("st36"));	
		else			
			map.put("$message", logging.getMessage("st37"));			  
				
		// --- <<IS-END>> ---
				
	}

	/**
	 * A fresh map is built and then merged, so running, enabled and $message overwrite any values
	 * already in the pipeline under those keys.
	 */
	public static final void status(IData pipeline) {
		// --- <<IS-START(status)>> ---
					   
		IDataMap map = new IDataMap();
		map.put("running", String.valueOf(processor != null));
		map.put("enabled", String.valueOf(enabled));
				
		if (enabled) {
			map.put("$message", logging.getMessage("st40"));
		} else {
			map.put("$message", logging.getMessage("st41"));
		}
				
		IDataUtil.merge(map.getIData(), pipeline);
				
			  
		// --- <<IS-END>> ---

	}

	// -----------------------------------------------------------------------------------------------------------------
	// SUPPORT METHODS
	// -----------------------------------------------------------------------------------------------------------------
	
	static Exception createException(String className, String message) throws ServiceException {
		// Loads the class without initializing it and requires it to be an Exception subclass.
		// With a message it uses the constructor taking a single String, and otherwise it uses the
		// no-argument constructor. Any failure, such as a missing class, a class that is not an
		// Exception, or a reflection error, is reported as one ServiceException carrying the
		// failure's class and message. Example: "java.lang.IllegalStateException" with "boom"
		// yields new IllegalStateException("boom").
		try {
			Class<? extends Exception> clz = Class.forName(className, false, stub.class.getClassLoader()).asSubclass(Exception.class);
			if (message != null) {
				Constructor<?>[] ctors = clz.getDeclaredConstructors();
				Constructor<?> ctor = null;
				// A class can declare at most one constructor whose only parameter is a String, so
				// the first match found is the only one.
				for (int i = 0; i < ctors.length; i++) {
					if (ctors[i].getParameterTypes().length == 1
							&& ctors[i].getParameterTypes()[0].getName().equals("java.lang.String")) {
						ctor = ctors[i];
						break;
					}
				}
	
				// If the class declares no such constructor, the failing call ends in the catch
				// below and becomes the ServiceException.
				return (Exception) ctor.newInstance(message);
			} else {
				// Requires an accessible no-argument constructor. Anything thrown here is wrapped
				// by the same catch.
				return (Exception) clz.newInstance();
			}
		} catch (Exception ex) {
			throw new ServiceException(String.format(logging.getMessage("st10"), ex.getClass().getName(), ex.getMessage()));
		}
	}
	
/**
 * Walks every expected key, pairs it with the same occurrence of that key in the actual data, and
 * compares the two values by kind. Nested IData and IData[] recurse. Strings compare exactly or as
 * /regex/. String arrays and tables compare element by element. Values of the same class use
 * equals, with detail for byte[] and Object[], and other pairs use toString when conversion is
 * allowed. Unless orderImportant is true, array sizes are checked and actual keys absent from
 * expected are reported. errors must be non-null; successes may be null.
 */
static boolean compareCursors(IDataCursor actualCursor, IDataCursor expectedCursor, String path, Boolean orderImportant, boolean allowTypeConversion, List errors, List successes ) {
	String tmpKey;
	Object firstValue, secondValue = null;
	IDataCursor tmpCursor1;
	IDataCursor tmpCursor2;
	
	// An empty expected document skips straight to the unexpected-key pass.
	if (expectedCursor.first())
	{
		// Counts occurrences per key, so duplicate keys are matched by position: the second "a" in
		// expected is compared with the second "a" in actual.
		Map map = new Hashtable();
		
		do{			
			firstValue = expectedCursor.getValue();
			tmpKey = expectedCursor.getKey();
			
			//inner loop from First to last found to check for elements with same name			
			boolean notFound = false;
			// Example: expected keys a, b, a give occurrences 0, 0, 1, and the third element is
			// reported as "a(1)".
			Integer occurrence = (Integer)map.get(tmpKey);
			if (occurrence == null) {
				occurrence = 0;
			} else {
				occurrence++;
			}
			map.put(tmpKey, occurrence);
			// first(key) and then next(key), once per earlier occurrence, place the actual cursor
			// on the matching occurrence.
			actualCursor.first(tmpKey);
			for (int i = 1; i <= occurrence; i++)
			{
				notFound = actualCursor.next(tmpKey);
			}
			
			String displayKey;
			if (occurrence == 0) {
				displayKey = tmpKey;
			} else {
				displayKey = tmpKey + "(" + occurrence + ")";

			}
			
			secondValue = actualCursor.getValue();
			// first(key) returns whether the key exists in actual at all. A false result takes the
			// not-found branch, whose wording depends on the expected value's kind.
			notFound = actualCursor.first(tmpKey);
			if (!notFound)
			{
				if (firstValue instanceof IData) {
					if (errors != null) errors.add("[IW.TST.0001]: Expected element '" + path +"/" + displayKey + "' not found");
				}
				else if (firstValue instanceof IData[]) {
					if (errors != null) errors.add("[IW.TST.0001]: Expected element array '" + path +"/" + displayKey + "' not found");
				}
				else if (firstValue instanceof Object[]) {
					if (errors != null) errors.add("[IW.TST.0001]: Expected array '" + path +"/" + displayKey + "' not found");
				}
				else if (firstValue == null) {
					if (errors != null) errors.add("[IW.TST.0001]: Expected null at '" + path +"/" + displayKey + "' not found");
				}
				else {
					if (errors != null) errors.add("[IW.TST.0001]: Expected value '" + firstValue.toString() + "' at '" + path +"/" + displayKey + "' not found");
				}
			}
			else {
				// Nulls are settled first, so every later branch can call methods on both values.
				if (secondValue == null && firstValue == null) {
					if (successes != null) successes.add("Value at '" + path +"/" + displayKey + " is null");
				} else if (secondValue != null && firstValue == null) {
					if (errors != null) errors.add("[IW.TST.0008]: element at '" + path +"/" + displayKey + "' has value '" + secondValue + "', where 'null' is expected" );
				} else if (secondValue == null && firstValue != null) {
					if (errors != null) errors.add("[IW.TST.0009]: element at '" + path +"/" + displayKey + "' is null. Expected: " + firstValue);
				} else if (secondValue instanceof IData && firstValue instanceof IData) {
					
					tmpCursor1 = ((IData)firstValue).getCursor();
					tmpCursor2 = ((IData)secondValue).getCursor();
					
					// The arguments are swapped back here: the actual cursor always comes first,
					// the expected cursor second.
					compareCursors(tmpCursor2, tmpCursor1, path + "/" + displayKey, orderImportant, allowTypeConversion, errors, successes);
				}
				else if (secondValue instanceof IData[] && firstValue instanceof IData[])
				{
					IData[] tmpIDataArr1 = (IData[])secondValue;
					IData[] tmpIDataArr2 = (IData[])firstValue;
					
					// The size error is reported only when orderImportant is false. In either case
					// only the common prefix is compared: lengths 3 and 2 give one size error,
					// then indexes 0 and 1 are checked.
					if (!orderImportant && tmpIDataArr1.length != tmpIDataArr2.length)
					{
						if (errors != null) errors.add("[IW.TST.0004]: IData array at " + path + "/" + displayKey + " has an unexpected size. Expected: " +
							tmpIDataArr2.length + " but got " + tmpIDataArr1.length);						
					}
					
					for (int i = 0; i < Math.min(tmpIDataArr1.length, tmpIDataArr2.length); i++)
					{						
						if (tmpIDataArr1[i] == null && tmpIDataArr2[i] == null) {
							if (successes != null) successes.add("Value at '" + path +"/" + displayKey + "[" + i + "]' is null");
						} else if (tmpIDataArr1[i] != null && tmpIDataArr2[i] == null) {
							if (errors != null) errors.add("[IW.TST.0008]: element at '" + path +"/" + displayKey + "[" + i + "]' has value '" + tmpIDataArr1[i] + "', where 'null' is expected" );
						} else if (tmpIDataArr1[i] == null && tmpIDataArr2[i] != null) {
							if (errors != null) errors.add("[IW.TST.0009]: element at '" + path +"/" + displayKey + "[" + i + "]' is null. Expected: " + tmpIDataArr2[i]);
						} else
						{						
							tmpCursor1 = tmpIDataArr1[i].getCursor();
							tmpCursor2 = tmpIDataArr2[i].getCursor();
							compareCursors(tmpCursor1, tmpCursor2, path + "/" + displayKey + "[" + i + "]", orderImportant, allowTypeConversion, errors, successes);
						}
					}
				}
				else if(firstValue instanceof String ) {
					if (isRegex((String)firstValue)){
						String firstType = (String)firstValue;
						String tmpFirstType = firstType.substring(1, firstType.length()-1);
						String secondType = secondValue.toString();
						if (secondType.matches(tmpFirstType)){
							if (successes != null) successes.add("Value at '" + path +"/" + displayKey + "': '" + secondType + "'  matches '" + firstType + "'");
						} else {
							if (errors != null) errors.add("[IW.TST.0006]: Regular expression mismatch at '" + path +"/" + displayKey + "': '" + secondType + "' does not match '" + firstType + "'");
						}
					} else {
						//A string that starts with \/ and ends with / is not treated as a regex; the leading backslash is dropped.
						String tmpFirstType = (String)firstValue;
						
						// Escape for a literal slash-delimited string: "\/x/" is compared as
						// "/x/". The length guard leaves the three-character "\//" unchanged.
						if (tmpFirstType.startsWith("\\/") && tmpFirstType.endsWith("/") && tmpFirstType.length() > 3) {
							tmpFirstType = tmpFirstType.substring(1);
						}
						
						if (secondValue instanceof String) {						
							String tmpSecondType = (String)secondValue;						
							if (tmpSecondType.equals(tmpFirstType)){
								if (successes != null) successes.add("Value at '" + path +"/" + displayKey + "' equals '" + tmpFirstType + "'");
							} else {
								if (errors != null) errors.add("[IW.TST.0005]: String mismatch at '" + path +"/" + displayKey + "'. Expected '" + tmpFirstType + "' but got: '" + tmpSecondType + "'");
							}
						} else {
							// With conversion allowed, a non-String actual value is compared by
							// toString: Integer 5 equals expected "5".
							if (allowTypeConversion) {
								String tmpSecondType = secondValue.toString();						
								if (tmpSecondType.equals(tmpFirstType)){
									if (successes != null) successes.add("Value at '" + path +"/" + displayKey + "' equals '" + tmpFirstType + "' (ignoring data type)");
								} else {
									if (errors != null) errors.add("[IW.TST.0005]: Value mismatch at '" + path +"/" + displayKey + "'. Expected '" + tmpFirstType + "' but got: '" + tmpSecondType + "'");
								}
							} else {
								// Without conversion, a String expected against any non-String
								// actual value is a type error, even when the texts agree.
								String tmpFirstTypeClassName = firstValue.getClass().getName();
								String tmpSecondTypeClassName = secondValue.getClass().getName();
								if (errors != null) errors.add("[IW.TST.0002]: Elements at '" + path +"/" + displayKey + "' are not of the same type. Expected: '" + tmpFirstTypeClassName + "' but got: '" + tmpSecondTypeClassName + "'; actual: '" + secondValue + "'; expected: '" + firstValue + "'");
							}
						}
					}
				}
				//For String[] and String[][] need to handle the \/ special case.
				else if(secondValue instanceof String[] && firstValue instanceof String[] ) {
					String[] firstTypeArr = (String[])firstValue;
					String[] secondTypeArr = (String[])secondValue;
					
					// String arrays follow the IData array rule: size is checked only when
					// orderImportant is false, and only the common prefix is compared.
					if (!orderImportant && secondTypeArr.length != firstTypeArr.length)
					{
						if (errors != null) errors.add("[IW.TST.0007]: String array at '" + path + "/" + displayKey + "' has an unexpected size. Expected: " +
							firstTypeArr.length + " but got " + secondTypeArr.length);						
					}
					
					for (int i = 0; i < Math.min(secondTypeArr.length, firstTypeArr.length); i++)
					{
						if (secondTypeArr[i] == null && firstTypeArr[i] == null) {
							if (successes != null) successes.add("Value at '" + path +"/" + displayKey + "[" + i + "]' is null");
						} else if (secondTypeArr[i] == null || firstTypeArr[i] == null) {
							if (errors != null) errors.add("IW.TST.0005: String mismatch at '" + path +"/" + displayKey + "[" + i + "]'. Expected '" + firstTypeArr[i] + "' but got: '" + secondTypeArr[i] + "'");
						} else {										
							if (isRegex(firstTypeArr[i])) {
								String tmpFirstType = firstTypeArr[i];
								String tmpSecondType = secondTypeArr[i];							
								tmpFirstType = tmpFirstType.substring(1, tmpFirstType.length()-1);
								
								if (tmpSecondType.matches(tmpFirstType)){
									if (successes != null) successes.add("Value at '" + path +"/" + displayKey + "[" + i + "]': '" + tmpSecondType + "' matches '" + firstTypeArr[i] + "'");
								} else {
									if (errors != null) errors.add("[IW.TST.0006]: Regular expression mismatch at '" + path +"/" + displayKey + "[" + i + "]' '" + tmpSecondType + "' does not match '" + firstTypeArr[i] + "'");
								}
							} else {
								//handle \/.../ as a literal string.
								String tmpSecondType = secondTypeArr[i];
								if (firstTypeArr[i] != null && firstTypeArr[i].startsWith("\\/") && firstTypeArr[i].endsWith("/")&& firstTypeArr[i].length() > 3) {
									// The unescaped value is written back into the expected array,
									// so the caller's expected data is modified by the comparison.
									firstTypeArr[i] = firstTypeArr[i].substring(1);
								}
								
								if (tmpSecondType.equals(firstTypeArr[i])){
									if (successes != null) successes.add("Value at '" + path +"/" + displayKey + "[" + i + "]' equals '" + firstTypeArr[i] + "'");
								} else {
									if (errors != null) errors.add("[IW.TST.0005]: String mismatch at '" + path +"/" + displayKey + "[" + i + "]'. Expected '" + firstTypeArr[i] + "' but got: '" + secondTypeArr[i] + "'");										
								}

							}
						}
					}

				}
				else if(secondValue instanceof String[][] && firstValue instanceof String[][] ) {
					String[][] firstTypeArr = (String[][])firstValue;
					String[][] secondTypeArr = (String[][])secondValue;
					
					// String tables are checked in two levels, the outer length and then each
					// row's length, both only when orderImportant is false.
					if (!orderImportant && secondTypeArr.length != firstTypeArr.length)
					{
						if (errors != null) errors.add("[IW.TST.0015]: String table at '" + path + "/" + displayKey + "' has an unexpected base size. Expected: " +
							firstTypeArr.length + " but got '" + secondTypeArr.length + "'");
					}
					
					for (int i = 0; i < Math.min(secondTypeArr.length, firstTypeArr.length); i++)
					{
						if (secondTypeArr[i] == null && firstTypeArr[i] == null) {
							if (successes != null) successes.add("Value at '" + path +"/" + displayKey + "[" + i + "]' is null");
						} else if (firstTypeArr[i] == null) {
							if (errors != null) errors.add("[IW.TST.0008]: element at '" + path +"/" + displayKey + "[" + i + "]' has value '" + secondTypeArr[i] + "', where 'null' is expected" );
						} else if (secondTypeArr[i] == null) {
							if (errors != null) errors.add("[IW.TST.0009]: element at '" + path +"/" + displayKey + "[" + i + "]' is null. Expected: " + firstTypeArr[i]);							
						} else {														
							if (!orderImportant && secondTypeArr[i].length != firstTypeArr[i].length)
							{
								if (errors != null) errors.add("[IW.TST.0016]: String table entry at '" + path + "/" + displayKey + "[" + i + "]' has an unexpected size. Expected: " +
									firstTypeArr[i].length + " but got '" + secondTypeArr[i].length + "'");
							}
							
							for (int j = 0; j < Math.min(secondTypeArr[i].length, firstTypeArr[i].length); j++){
								if (secondTypeArr[i][j] == null && firstTypeArr[i][j] == null) {
									if (successes != null) successes.add("Value at '" + path +"/" + displayKey + "[" + i + "]['" + j + "] ' is null");
								} else if (secondTypeArr[i][j] == null || firstTypeArr[i][j] == null) {
									if (errors != null) errors.add("[IW.TST.0005]: String mismatch at '" + path +"/" + displayKey + "[" + i + "][" + j + "]'. Expected '" + firstTypeArr[i][j] + "' but got: '" + secondTypeArr[i][j] + "'");
								} else {													
									if (isRegex(firstTypeArr[i][j])) {
										String tmpFirstType = firstTypeArr[i][j];
										String tmpSecondType = secondTypeArr[i][j];							
										tmpFirstType = tmpFirstType.substring(1, tmpFirstType.length()-1);
										
										if (tmpSecondType.matches(tmpFirstType)){
											if (successes != null) successes.add("Value at '" + path +"/" + displayKey + "[" + i + "]['" + j + "] '" + secondTypeArr[i][j] + "' matches '" + firstTypeArr[i][j] + "'");
										} else {
											if (errors != null) errors.add("[IW.TST.0006]: Regular expression mismatch at '" + path +"/" + displayKey + "[" + i + "]['" + j + "]: '" + secondTypeArr[i][j] + "' does not match '" + firstTypeArr[i][j] + "'");
										}
									} else {
										//handle \/.../ as a literal string.
										String tmpSecondType = secondTypeArr[i][j];
										if (firstTypeArr[i][j].startsWith("\\/") && firstTypeArr[i][j].endsWith("/") && firstTypeArr[i][j].length() > 3){
											// As with one-dimensional arrays, the unescaped string
											// replaces the element in the caller's expected table.
											firstTypeArr[i][j] = firstTypeArr[i][j].substring(1);
										}
										
										if (tmpSecondType.equals(firstTypeArr[i][j])){
											if (successes != null) successes.add("Value at '" + path +"/" + displayKey + "[" + i + "]['" + j + "]' equals '" + firstTypeArr[i][j] + "'");
										} else {
											if (errors != null) errors.add("[IW.TST.0005]: String mismatch at '" + path +"/" + displayKey + "[" + i + "][" + j + "]'. Expected '" + firstTypeArr[i][j] + "' but got: '" + secondTypeArr[i][j] + "'");
										}
									}
								}
							}
						}
					}
				}
				else if (secondValue.getClass().equals(firstValue.getClass())) {
					//compare actual values here.
					
					if (secondValue.equals(firstValue)) {
						// Reached only when both values have exactly the same runtime class.
						if (successes != null) successes.add("Value at '" + path +"/" + displayKey + "' equals '" + firstValue + "'");
					} else {				
						// Array equals compares references, so equal-content arrays also reach
						// this branch. byte[] contents are then compared one byte at a time.
						if (secondValue instanceof byte[] && firstValue instanceof byte[] ) {
							byte[] firstTypeArr = (byte[])secondValue;
							byte[] secondTypeArr = (byte[])firstValue;
							
							if (!orderImportant && firstTypeArr.length != secondTypeArr.length)
							{
								if (errors != null) errors.add("[IW.TST.0017]: Byte array at '" + path + "/" + displayKey + " has an unexpected size. Expected: " +
									secondTypeArr.length + " but got " + firstTypeArr.length);
							}
							
							boolean eq = true;
							int index = 0;
							// When the loop breaks, index is the first differing position.
							// Example: actual {1,2,4} against expected {1,2,3} deviates at 2.
							for (; index < Math.min(firstTypeArr.length, secondTypeArr.length); index++) {
								if (firstTypeArr[index] != secondTypeArr[index]) {
									eq = false;
									break;
								}
							}
														
							if (!eq) {								
								if (errors != null) 
								{
									errors.add("[IW.TST.0018]: Byte array at '" + path + "/" + displayKey + "' started to deviate from expected array at position " + index);
								}								
							} else if (successes != null) {
								// A full-length match always records success. A prefix-only match
								// records success only under orderImportant, because otherwise the
								// size error has already been added.
								if (firstTypeArr.length == secondTypeArr.length) {
									successes.add("Byte array at '" + path +"/" + displayKey + "' matches expected array. Length: " + firstTypeArr.length);								
								} else if (orderImportant) {
									successes.add("The first " + Math.min(firstTypeArr.length, secondTypeArr.length) + " bytes of the Byte array at '" + path +"/" + displayKey + "' match" );
								}
							}
						} else if (secondValue instanceof Object[] && firstValue instanceof Object[] ) {
							Object[] firstTypeArr = (Object[])secondValue;
							Object[] secondTypeArr = (Object[])firstValue;
							
							if (!firstTypeArr.getClass().getName().equals(secondTypeArr.getClass().getName())) {
								if (errors != null) errors.add("[IW.TST.0022]: Array type mismatch. at ' " + path +"/" + displayKey + ": Expected: '" + secondTypeArr.getClass().getName() + "' but got: '" + firstTypeArr.getClass().getName() + "'");
							} else {							
								// A zero-length success is recorded only when size checking passed
								// and both arrays are empty.
								if (!orderImportant && firstTypeArr.length != secondTypeArr.length)
								{
									if (errors != null) errors.add("[IW.TST.0021]: " + firstTypeArr.getClass().getCanonicalName() + " array at '" + path + "/" + displayKey + "' has an unexpected size. Expected: " +
										secondTypeArr.length + " but got " + firstTypeArr.length);
								} else {
									if (firstTypeArr.length == 0 && secondTypeArr.length == 0) {
										if (successes != null) {
											successes.add("Value at '" + path + "/" + displayKey + "' is a zero length array of type " + secondTypeArr.getClass().getName());
										}
									}
								}
								
								for (int i = 0; i < Math.min(firstTypeArr.length, secondTypeArr.length); i++)
								{
									
									if (firstTypeArr[i] == null || secondTypeArr[i] == null) {
										if (firstTypeArr[i] == null && secondTypeArr[i] == null) {
											if (successes != null) successes.add("Value at '" + path +"/" + displayKey + "[" + i + "] is null");
										} else {
											if (errors != null) errors.add("[IW.TST.0020]: Value mismatch at '" + path +"/" + displayKey + "[" + i + "]: Expected '" + secondTypeArr[i] + "' but got '" + firstTypeArr[i] + "'"); 
										}
									} else {										
										// Elements are compared with equals, so nested arrays
										// inside an Object[] compare by reference.
										if (!firstTypeArr[i].equals(secondTypeArr[i])) {
											if (errors != null) errors.add("[IW.TST.0019]: Value mismatch at '" + path + "/" + displayKey + "[" + i + "]: Expected '" + secondTypeArr[i] + "' but got '" + firstTypeArr[i] +"'");
										} else {
											if (successes != null) successes.add("Value of type " + firstTypeArr[i].getClass().getName() + " at '" + path + "/" + displayKey + "[" + i + "] equals " + firstTypeArr[i]);
										}
									}
								}

							}
						} else {													
							if (errors != null) errors.add("[IW.TST.00031]: Expected at '" + path +"/" + displayKey + "': '" + firstValue.toString() + "' but got '" + secondValue.toString() + "'");																								
						}
					}
				}
				else if (allowTypeConversion) { //Elements not of same type. Try conversion
					// Arrays of different element types are compared per element by toString, and
					// the expected element may also be a /regex/. Example: actual Integer[]{42}
					// against expected String[]{"/4\\d/"} matches because "42" matches "4\d".
					if (secondValue instanceof Object[] && firstValue instanceof Object[]) {
						Object[] firstTypeArr = (Object[])secondValue;
						Object[] secondTypeArr = (Object[])firstValue;
						
						if (!orderImportant && firstTypeArr.length != secondTypeArr.length)
						{
							if (errors != null) errors.add("[IW.TST.0021]: " + firstTypeArr.getClass().getCanonicalName() + " array at " + path + "/" + displayKey + " has an unexpected size. Expected: " +
								secondTypeArr.length + " but got " + firstTypeArr.length);						
						}
						
						for (int i = 0; i < Math.min(firstTypeArr.length, secondTypeArr.length); i++)
						{
							if (firstTypeArr[i] ==null || secondTypeArr[i] == null) {
								if (firstTypeArr[i] == null && secondTypeArr[i] == null) {
									if (successes != null) successes.add("Value at '" + path +"/" + displayKey + "[" + i + "] is null");
								} else {
									if (errors != null) errors.add("[IW.TST.0023]: Value mismatch at '" + path +"/" + displayKey + "[" + i + "]: Expected '" + secondTypeArr[i] + "' but got '" + firstTypeArr[i] + "'; actual type: " + firstTypeArr[i].getClass().getName()); 
								}
							} else {
								String firstStr = firstTypeArr[i].toString();
								String secondStr = secondTypeArr[i].toString();
								if (firstStr.equals(secondStr)) {
									if (successes != null) successes.add("Value of type " + firstTypeArr[i].getClass().getName() + " at '" + path +"/" + displayKey + "[" + i + "] equals " + secondTypeArr[i] + " (Expected type: " + secondTypeArr[i].getClass().getName() + ") ");
								} else if (isRegex(secondStr) && firstStr.matches(secondStr.substring(1, secondStr.length()-1) )) {
									//Try Regex
									if (successes != null) successes.add("Value of type " + firstTypeArr[i].getClass().getName() + " at '" + path +"/" + displayKey + "[" + i + "] matches " + secondTypeArr[i] );																					
								} else {
									if (errors != null) errors.add("[IW.TST.0022]: Value mismatch at '" + path +"/" + displayKey + "[" + i + "]: Expected '" + secondTypeArr[i] + "' but got '" + firstTypeArr[i] + "'; actual type: " + firstTypeArr[i].getClass().getName()); 
								}								
							}
						}
					}
					else {
						// Scalars of different classes fall back to comparing their string forms.
						String firstStr = firstValue.toString();
						String secondStr = secondValue.toString();
						if (firstStr.equals(secondStr)) {
							if (successes != null) successes.add("Value at '" + path +"/" + displayKey + "' equals '" + firstValue + "' (expected type: " + firstValue.getClass().getName() + ")");
						} else {												
							if (errors != null) errors.add("[IW.TST.00032]: Expected at '" + path +"/" + displayKey + "': '" + firstValue.toString() + "' but got '" + secondValue.toString() + "' (expected type: " + firstValue.getClass().getName() + ")");
						}						
					}
				} else {
					// Different classes with conversion disabled always produce a type error,
					// whatever the values are.
					String tmpFirstTypeClassName = firstValue.getClass().getCanonicalName();
					String tmpSecondTypeClassName = secondValue.getClass().getCanonicalName();
					if (errors != null) errors.add("[IW.TST.0002]: Elements at '" + path +"/" + displayKey + "' are not of the same type. Expected: '" + tmpFirstTypeClassName + "' but got: '" + tmpSecondTypeClassName + "'; actual: '" + secondValue + "'; expected: '" + firstValue + "'");
				}
			}
		}
	  while (expectedCursor.next());	
	}	
				
	//This loop reports elements of the actual data that are not in the expected data, unless orderImportant is set.
	if (!orderImportant && actualCursor.first()) {
		// A fresh occurrence map is needed because this pass walks the actual data and counts its
		// keys independently.
		Map map = new Hashtable();
		do {
			String displayKey;
			tmpKey = actualCursor.getKey();
			
			//inner loop from First to last found to check for elements with same name			
			Integer occurrence = (Integer)map.get(tmpKey);
			if (occurrence == null) {
				occurrence = 0;
			} else {
				occurrence++;
			}
			map.put(tmpKey, occurrence);

			// found ends up true only when expected holds at least as many occurrences of this key
			// as have been seen so far in actual.
			boolean found = expectedCursor.first(tmpKey);
			for (int i = 1; i <= occurrence; i++)
			{
				found = expectedCursor.next(tmpKey);
			}
			
			if (occurrence == 0) {
				displayKey = tmpKey;
			} else {
				displayKey = tmpKey + "(" + occurrence + ")";
			}
			
			if (!found) {
				Object o = actualCursor.getValue();
				


				if (o instanceof String) {
					if (errors != null) errors.add("[IW.TST.0010]: Unexpected string at '" + path +"/" + displayKey + "' with value '" + o + "' found");
				}
				else if (o instanceof String[]){
					// Builds the message form of the array. Example: {"a","b"} is shown as "[a,
					// b]".
					String[] tmpStringArray = (String[])o;
					StringBuilder temp = new StringBuilder();
					temp.append("[");
					for (int i=0;i<tmpStringArray.length;i++)
					{
						temp.append(tmpStringArray[i]);
						if (i<tmpStringArray.length-1)
							temp.append(", ");
					}
					temp.append("]");

					if (errors != null) errors.add("[IW.TST.0011]: Unexpected string array '" + path +"/" + displayKey + "' with value '" + temp.toString() + "' found");
				}
				else if (o instanceof IData) {
					if (errors != null) errors.add("[IW.TST.0012]: Unexpected structure at '" + path +"/" + displayKey + "' found");
				}
				else if (o == null) {
					if (errors != null) errors.add("[IW.TST.0013]: Unexpected null object at '" + path +"/" + displayKey + "' found");
				}
				else {
					if (errors != null) errors.add("[IW.TST.0014]: Unexpected object at '" + path +"/" + displayKey + "' of type " + o.getClass().getName() + " found");
				}
			}
		}
		while (actualCursor.next());
	}
	
	// The result depends only on errors: successes never affect it, and messages from nested calls
	// land in the same list.
	if (!errors.isEmpty())
		return false;
	
	return errors.isEmpty();
	
}

/**
 * True only for strings of at least three characters that start and end with '/'. "/a/" qualifies,
 * while "//" and "/" do not.
 */
private static boolean isRegex(String in) {
	if (in!= null && in.startsWith("/") && in.endsWith("/") && in.length() > 2 ){
		return true;
	} else {
		return false;
	}
}
	
/**
 * synchronized together with stopStub, so creating or clearing the shared processor cannot
 * interleave. Returns 1 after a new registration and 2 when a processor already exists.
 */
private static synchronized int startStub() {
	int returnCode = 1;
	if (processor == null) {
		processor = new StubRegistry(67199);
	 	// Registers with the server's default InvokeManager, which places the processor into the
	 	// invoke chain.
	 	InvokeManager.getDefault().registerProcessor(processor);
	 	enabled = true;
	 	logging.logMessage("iw.test.agent.stubber", Level.INFO, logging.getMessage("st15"));
	} else {
		logging.logMessage("iw.test.agent.stubber", Level.INFO, logging.getMessage("st16"));
	 	returnCode = 2;
	}
	//subscribe to session end and expiry events.
	SessionEventSubscriber subscriber = new SessionEventSubscriber();
	EventManager.subscribe("Session End Event", subscriber);
	EventManager.subscribe("Session Expire Event", subscriber);
	
	return returnCode;
}

/**
 * Returns 0 after tearing down a running processor and -1 when none was registered. The enabled
 * flag ends up false either way.
 */
private static synchronized int stopStub() {
	int returnCode = 0;
	if (processor != null) {
		// The registry is emptied before unregistering, so a later startup begins with no stubs
		// left over.
		StubRegistry.clearAll();
		InvokeManager.getDefault().unregisterProcessor(processor);
	 	processor = null;
	 	enabled = false;
	 	logging.logMessage("iw.test.agent.stubber", Level.INFO, logging.getMessage("st17"));
	} else {
		enabled = false;
		logging.logMessage("iw.test.agent.stubber", Level.INFO, logging.getMessage("st18"));
	 	returnCode = -1;
	}
	
	return returnCode;

}

// Loads the messages, as coverage's static block does, before a message is looked up.
static void init() {
	logging.getMessage("st1");
}

static void log(Level level, String message) {
	// Every message goes to the same logger name used throughout this class.
	logging.logMessage("iw.test.agent.stubber", level, message);
}

//Finds the first dynamic stub entry whose "input" matches the pipeline and returns its "output", or throws its "error".
static IData resolveDynamicStub(IData pipeline, IData stubs) throws ServiceException, ServerException, InvokeException {
	// The whole pipeline and the whole stub set are logged, but only at TRACE level.
	logging.logMessage("iw.test.agent.stubber", Level.TRACE, String.format(logging.getMessage("st7"), pipeline, stubs));
	IData match = null;
	IDataCursor cursor = stubs.getCursor();
	// Entries are tried in cursor order, and the first match wins. Entries that are not IData, or
	// that have no "input", are skipped with a warning.
	while (cursor.hasMoreData()) {
		cursor.next();
		String key = cursor.getKey();
		IData candidate = IDataUtil.getIData(cursor, key);
		if (candidate == null) {
			logging.logMessage("iw.test.agent.stubber", Level.WARN, String.format(logging.getMessage("st14"), key));
			continue;
		}
		IData input = IDataUtil.getIData(candidate.getCursor(), "input");
		if (input == null) {
			logging.logMessage("iw.test.agent.stubber", Level.WARN, String.format(logging.getMessage("st13"), key));
			continue;
		}
		ArrayList errors = new ArrayList();
		// orderImportant=true skips array size checks and the unexpected-key pass, so "input" acts
		// as a subset of the pipeline. Example: input {a:"1"} matches pipeline {a:"1", b:"2"}.
		// Type conversion is off, but /regex/ strings still apply.
		if (compareCursors(pipeline.getCursor(), input.getCursor(), "", Boolean.valueOf(true), false, errors, null)) {
			logging.logMessage("iw.test.agent.stubber", Level.DEBUG, String.format(logging.getMessage("st11"), key));
			match = candidate;
			break;
		}
		logging.logMessage("iw.test.agent.stubber", Level.DEBUG, String.format(logging.getMessage("st12"), key));
	}
	if (match == null) {
		// No matching entry means the invocation fails with a ServiceException.
		throw new ServiceException(logging.getMessage("st8"));
	}
	IDataCursor matchCursor = match.getCursor();
	IData output = IDataUtil.getIData(matchCursor, "output");
	// An entry without "output" is treated as an error entry and never returns normally.
	if (output == null) {
		IData error = IDataUtil.getIData(matchCursor, "error");
		IDataMap errorMap = new IDataMap(error);
		String message = errorMap.getAsNonEmptyString("message");
		String className = errorMap.getAsNonEmptyString("class-name");
		Exception ex;
		// A message alone gives a plain ServiceException, and a class alone is built with its
		// no-argument constructor. Both together use the class's String constructor, and neither
		// present gives a generic ServiceException.
		if (message != null) {
			if (className == null) {
				throw new ServiceException(message);
			}
			ex = createException(className, message);
		} else {
			if (className == null) {
				throw new ServiceException(logging.getMessage("st9"));
			}
			ex = createException(className, message);
		}
		// ServerException and RuntimeException instances are rethrown unchanged, and any other
		// exception is wrapped in an InvokeException to fit this method's throws clause.
		if (ex instanceof ServerException) {
			throw (ServerException) ex;
		}
		if (ex instanceof RuntimeException) {
			throw (RuntimeException) ex;
		}
		throw new InvokeException(ex);
	}
	// The matched entry's output document is returned as it is stored in the stub data.
	return output;
}
}
