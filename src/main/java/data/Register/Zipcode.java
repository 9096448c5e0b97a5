/*
 * Public-field postal entry: id, zone, code, city_id and a country string.
 */
package data.Register;

public class Zipcode
{
    public int id;
    public String zone;
    public String code;
    public int city_id;
    public String country;
}
