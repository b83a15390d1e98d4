/*
 * Splits ms932 bytes into rows of string fields in one pass. A single quoted flag decides whether
 * a comma separates fields. Each row is collected in a list and copied to an array when its
 * newline is reached. The class cannot be instantiated.
 */
package ralvato;

import java.util.ArrayList;

/**
 * CSVデータを解析します。
 * 行は\nで終わり(\rは無視、"…"の中でも行は終わります)、項目は,で区切ります。"…"で囲まれた項目は,を含むことができ、囲みの"は値に含めません。
 * 終端の\nがない最後の行は返しません。
 */
public final class Csv
{
    private Csv()
    {
    }

    public static String[][] parse(byte[] data)
    {
        ArrayList<String[]> res = new ArrayList<String[]>();
        try
        {
            String text = new String(data, "ms932");
            ArrayList<String> fields = new ArrayList<String>();
            StringBuilder value = new StringBuilder();
            boolean quoted = false;
            // Every '"' flips quoted and is never stored. So `"a""b"` gives the field ab, and a
            // quote in the middle of a field only changes how later commas are treated.
            for (int i = 0; i < text.length(); i++)
            {
                char ch = text.charAt(i);
                if (ch == '"')
                {
                    quoted = !quoted;
                }
                else if (ch == '\r')
                {
                    continue;
                }
                else if (ch == ',' && !quoted)
                {
                    fields.add(value.toString());
                    value = new StringBuilder();
                }
                else if (ch == '\n')
                {
                    // A newline always ends the row and resets quoted, so an unclosed quote cannot
                    // spill into the next row.
                    quoted = false;
                    fields.add(value.toString());
                    value = new StringBuilder();
                    res.add(fields.toArray(new String[fields.size()]));
                    fields = new ArrayList<String>();
                }
                else
                {
                    value.append(ch);
                }
            }
        }
        catch (Exception e)
        {
            // If decoding fails, this is reached before any row is added, so the result is empty.
            e.printStackTrace();
        }
        // Characters after the last newline are discarded.
        return res.toArray(new String[res.size()][]);
    }
}
