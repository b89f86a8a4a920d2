package no.syromex;

/**
 * One entry of a value list, filled in by the native library. toString gives the text, so an
 * ArrayAdapter shows it as it is.
 */
public class ListValue
{
    public int id;
    public String value;

    public ListValue()
    {
    }

    @Override
    public String toString()
    {
        return value;
    }
}
