/*
 * Kinds of stub, each tied to the lower-case string written as 'type' in stub summaries. fromValue
 * matches exactly and case-sensitively, and throws IllegalArgumentException for any other input,
 * including null.
 */
package service.test.agent;

enum StubType
{
	SERVICE("service"), 
	EXCEPTION("exception"), 
	PIPELINE("pipeline"), 
	DYNAMIC("dynamic");
  
	private String value;
  
	StubType(String v) 
	{
		this.value = v;
	}
  
	public final String getValue() 
	{
		return this.value;
	}
  
	public static StubType fromValue(String v) 
	{
		for (StubType aType : StubType.values()) 
		{
			if (aType.value.equals(v))
				return aType;
		}
		stub.init();
		throw new IllegalArgumentException(String.format(logging.getMessage("st20"), v));
	}
}
