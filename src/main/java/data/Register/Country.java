/*
 * Public-field record: numeric id, string code, integer sort and integer isdirect.
 */
package data.Register;

public class Country
{
    public int id;
    public String code;
    public int sort;
    public int isdirect;
}
