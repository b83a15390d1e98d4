/*
 * Holds one set of video conversion settings with defaults, and moves them to and from a single
 * row of strings. setCsvValues, getValues and getCsvLine use the same field order with qscale
 * last, so a row from getValues reads back through setCsvValues; the constructor takes qscale in a
 * different position. same compares only the encoding settings.
 */
package ralvato;

public class FFMpegOption
{
    /**
     * There is no setter for this; it changes only through the constructor or setCsvValues.
     */
    private long orgFileSize = -1;

    private String url = "";

    private int devSize = 300;

    private int frameRate = 8;

    private int bitRate = 20;

    private int qscale = 0;

    private int audioBitRate = 20;

    private String screenSize = "240x176";

    private int volume = 256;

    public FFMpegOption()
    {
    }

    public FFMpegOption(long orgFileSize, String url, int devSize, int frameRate, int bitRate, int qscale, int audioBitRate,
            String screenSize, int volume)
    {
        this.orgFileSize = orgFileSize;
        this.url = url;
        this.devSize = devSize;
        this.frameRate = frameRate;
        this.bitRate = bitRate;
        this.qscale = qscale;
        this.audioBitRate = audioBitRate;
        this.screenSize = screenSize;
        this.volume = volume;
    }

    public long getOrgFileSize()
    {
        return orgFileSize;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public int getDevSize()
    {
        return devSize;
    }

    public void setDevSize(int devSize)
    {
        this.devSize = devSize;
    }

    public int getAudioBitRate()
    {
        return audioBitRate;
    }

    public void setAudioBitRate(int audioBitRate)
    {
        this.audioBitRate = audioBitRate;
    }

    public int getBitRate()
    {
        return bitRate;
    }

    public void setBitRate(int bitRate)
    {
        this.bitRate = bitRate;
    }

    public int getFrameRate()
    {
        return frameRate;
    }

    public void setFrameRate(int frameRate)
    {
        this.frameRate = frameRate;
    }

    public String getScreenSize()
    {
        return screenSize;
    }

    public void setScreenSize(String screenSize)
    {
        this.screenSize = screenSize;
    }

    public int getVolume()
    {
        return volume;
    }

    public void setVolume(int volume)
    {
        this.volume = volume;
    }

    public int getQscale()
    {
        return qscale;
    }

    public void setQscale(int qscale)
    {
        this.qscale = qscale;
    }

    /**
     * The original size, url and devSize are not compared, so options for different files count as
     * the same when the six encoding values match.
     */
    public boolean same(FFMpegOption option)
    {
        boolean result = false;
        if (frameRate == option.frameRate && bitRate == option.bitRate && qscale == option.qscale
                && audioBitRate == option.audioBitRate && screenSize.equals(option.screenSize) && volume == option.volume)
        {
            result = true;
        }
        return result;
    }

    /**
     * Only the first row is read. The first eight fields are assigned only when the row has at
     * least eight, and qscale only when there is a ninth, so an eight-field row keeps the current
     * qscale; a shorter row or an empty array changes nothing. A non-numeric field throws
     * NumberFormatException after the fields before it have been set.
     */
    public void setCsvValues(String[][] value)
    {
        if (value.length >= 1)
        {
            if (value[0].length >= 8)
            {
                orgFileSize = Long.parseLong(value[0][0]);
                url = value[0][1];
                devSize = Integer.parseInt(value[0][2]);
                frameRate = Integer.parseInt(value[0][3]);
                bitRate = Integer.parseInt(value[0][4]);
                audioBitRate = Integer.parseInt(value[0][5]);
                screenSize = value[0][6];
                volume = Integer.parseInt(value[0][7]);
            }
            if (value[0].length >= 9)
            {
                qscale = Integer.parseInt(value[0][8]);
            }
        }
    }

    public String[][] getValues()
    {
        // One row of nine fields, in the order setCsvValues reads them.
        String[][] result = new String[1][9];
        result[0][0] = Long.toString(orgFileSize);
        result[0][1] = url;
        result[0][2] = Integer.toString(devSize);
        result[0][3] = Integer.toString(frameRate);
        result[0][4] = Integer.toString(bitRate);
        result[0][5] = Integer.toString(audioBitRate);
        result[0][6] = screenSize;
        result[0][7] = Integer.toString(volume);
        result[0][8] = Integer.toString(qscale);
        return result;
    }

    /**
     * The same nine values joined by commas and ended with a newline; the defaults give
     * "-1,,300,8,20,20,240x176,256,0\n".
     */
    public String getCsvLine()
    {
        return orgFileSize + "," + url + "," + devSize + "," + frameRate + "," + bitRate + "," + audioBitRate + "," + screenSize + "," + volume
                + "," + qscale + "\n";
    }
}
