/*
 * Renders a result-page event as key=value pairs joined by &, always with functionuse=0, and maps
 * string result codes to report codes through mapResultCode.
 */
package com.bravonex.app.infoc.gridplus;

import com.bravonex.baselib.gridlog.BaseEvent;

public class ResultPageReport extends BaseEvent
{
    private byte pageType;
    private byte act;
    private byte share;
    private short hashtag;
    private byte filter;
    private int filterType;
    private byte sticker;
    private byte source;
    private int prankcam;
    private int venusFilter;

    /**
     * Non-numeric input, including null, makes Integer.parseInt throw NumberFormatException and
     * yields 0, as does any unlisted number. Example: "101" gives 7, "2" gives 9 and "7" gives 0.
     */
    public static int mapResultCode(String code)
    {
        int codeInt;
        try
        {
            codeInt = Integer.parseInt(code);
        }
        catch (NumberFormatException e)
        {
            return 0;
        }

        switch (codeInt)
        {
        case 1:
            return 1;
        case 4:
            return 2;
        case 5:
            return 3;
        case 6:
            return 4;
        case 3:
            return 5;
        case 102:
            return 6;
        case 101:
            return 7;
        case 100:
            return 8;
        case 2:
            return 9;
        case 20:
            return 10;
        case 21:
            return 11;
        case 22:
            return 12;
        }
        return 0;
    }

    @Override
    public String toString() {
        return "pagetype="+pageType+"&act="+act+"&share="+share
                +"&hashtag="+hashtag+"&functionuse=0&fliter="+filter
                +"&filter_type="+filterType+"&sticker="+sticker+"&prankcam="+prankcam
                + "&venusfilter=" + venusFilter + "&source=" + source;
    }

    /**
     * Overrides report only to delegate to the base implementation.
     */
    @Override
    public void report() {
        super.report();
    }

	@Override
	public String getEventName() {
		return "grid_resultpage_android";
	}
}
