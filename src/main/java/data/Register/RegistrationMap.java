/*
 * Public id and name pair, listed inside a RegistrationSelection.
 */
package data.Register;

public class RegistrationMap
{
    public int id;
    public String name;
}
