/*
 * Empty class with no fields or methods; its instances carry no data.
 */
package data.activity;

public class Detail
{
}
