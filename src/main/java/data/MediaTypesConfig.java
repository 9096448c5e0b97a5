/*
 * Bean of four string properties, each with a plain getter and setter and no checks; every value,
 * hasCoReader included, stays a string, so any null or text test is left to callers.
 */
package data;

public class MediaTypesConfig
{
	private String result;
	private String library;
	private String message;
	private String hasCoReader;

	public String getHasCoReader()
	{
		return hasCoReader;
	}

	public String getLibrary()
	{
		return library;
	}

	public String getMessage()
	{
		return message;
	}

	public String getResult()
	{
		return result;
	}

	public void setHasCoReader(String hasCoReader)
	{
		this.hasCoReader = hasCoReader;
	}

	public void setLibrary(String library)
	{
		this.library = library;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public void setResult(String result)
	{
		this.result = result;
	}

}
