/*
 * Groups lists of registration columns, selection groups, zipcodes and countries, plus a note
 * string, in public fields.
 */
package data.Register;

import java.util.List;

/**
 * Online Registration Fields
 */

public class RegisterField
{
    public List<OnlineRegistrationColumn> OnlineRegistrationColumnList;

    public List<RegistrationSelection> RegistrationSelectionList;

    public List<Zipcode> ZipcodeList;
    
    public List<Country> CountryList;
    
    public String RegistrationNote;  // 注意事項
}
