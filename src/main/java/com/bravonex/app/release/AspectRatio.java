/*
 * Holds one aspect-ratio choice in mutable public fields: an integer type and subtype, a float
 * width and height, and a display label that the constructor fills in from the type code.
 */
package com.bravonex.app.release;

public class AspectRatio {
    public int type;
    public int subtype;
    public float width;
    public float height;
    public String label;

    public AspectRatio(int type, int subtype, float width, float height){
        this.type = type;
        this.subtype = subtype;
        this.width = width;
        this.height = height;
        // The label depends on type alone. Changing width, height or subtype, or reassigning type
        // later, leaves the label as it was.
        this.label = labelFor(type);
    }

    /**
     * Codes 1 and 2 both give "Original", and 9 and 18 both give "Cover". Any code outside 1 to 20
     * falls out of the switch and gets an empty label.
     */
    private String labelFor(int type){
        switch(type){
            case 1:
            case 2:
                return "Original";
            case 3:
                return "1 : 1";
            case 4:
                return "4 : 5";
            case 5:
                return "9 : 16";
            case 6:
                return "3 : 4";
            case 7:
                return "16 : 9";
            case 8:
                return "4 : 3";
            case 9:
                return "Cover";
            case 10:
                return "Post";
            case 11:
                return "5 : 7";
            case 12:
                return "7 : 5";
            case 13:
                return "5 : 4";
            case 14:
                return "3 : 5";
            case 15:
                return "5 : 3";
            case 16:
                return "2 : 3";
            case 17:
                return "3 : 2";
            case 18:
                return "Cover";
            case 19:
                return "1 : 1.91";
            case 20:
                return "Custom";
        }
        return "";
    }
}
