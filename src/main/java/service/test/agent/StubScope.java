/*
 * Scopes a stub can be registered under, each with the lower-case string used in keys and
 * documents. fromValue maps a string back by exact match and throws IllegalArgumentException for
 * anything else, null included.
 */
package service.test.agent;

enum StubScope 
{
	SESSION("session"), 
	USER("user"), 
	SERVER("server");
  
	public final String getValue() 
	{
		return this.value;
	}
  
	public static StubScope fromValue(String v) 
	{
		for (StubScope aScope : StubScope.values()) 
		{
			if (aScope.value.equals(v))
				return aScope;
		}
		stub.init();
		throw new IllegalArgumentException(String.format(logging.getMessage("st19"), v));
	}
  
	StubScope(String v) 
	{
		this.value = v;
	}
  
	String value;
}
