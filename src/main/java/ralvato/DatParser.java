/*
 * Turns raw bytes into a table of strings: the bytes are decoded as ms932, each "\n" ends a row
 * and each "<>" pair ends a field within that row. Rows are gathered in lists while scanning and
 * then copied into a jagged array, so rows may differ in length.
 */
package ralvato;

import java.util.ArrayList;

public final class DatParser
{
    private DatParser()
    {
    }

    /**
     * Returns an empty array for null input. Text after the last newline is not returned, because
     * only '\n' adds a row: "a<>b\nc" gives one row {"a","b"}, and an empty line gives a row
     * holding one empty string.
     */
    public static String[][] parse(byte[] data)
    {
        ArrayList<ArrayList<String>> res = new ArrayList<>();
        try
        {
            if (data != null)
            {
                // If this decoding throws, the catch below prints the exception and an empty array
                // is returned.
                String threadData = new String(data, "ms932");
                ArrayList<String> delim = new ArrayList<>();
                StringBuilder value = new StringBuilder();
                for (int i = 0; i < threadData.length(); i++)
                {
                    char ch = threadData.charAt(i);
                    switch (ch)
                    {
                    case '<':
                        // "<>" separates the fields of a line
                        if (i + 1 < threadData.length() && threadData.charAt(i + 1) == '>')
                        {
                            delim.add(value.toString());
                            value = new StringBuilder();
                            i++;
                            break;
                        }
                        // A '<' not followed by '>' is kept as ordinary text.
                        value.append(ch);
                        break;
                    // Carriage returns are dropped, so "\r\n" line endings give the same rows as
                    // "\n".
                    case '\r':
                        break;
                    case '\n':
                        delim.add(value.toString());
                        value = new StringBuilder();
                        res.add(delim);
                        delim = new ArrayList<>();
                        break;
                    default:
                        value.append(ch);
                        break;
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        String result[][] = new String[res.size()][];
        for (int i = 0; i < res.size(); i++)
        {
            ArrayList<String> list = res.get(i);
            String[] sresult = new String[list.size()];
            for (int j = 0; j < list.size(); j++)
            {
                sresult[j] = list.get(j);
            }
            result[i] = sresult;
        }
        return result;
    }
}
