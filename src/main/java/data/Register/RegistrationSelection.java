/*
 * Named group holding a list of RegistrationMap id-and-name entries.
 */
package data.Register;

import java.util.List;

public class RegistrationSelection
{
    public List<RegistrationMap> RegistrationMapList;
    public String name;
}
